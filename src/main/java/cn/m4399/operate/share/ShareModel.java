/*
 * Backs a share feature by fetching a share configuration from a remote endpoint and by caching
 * share images on disk and copying them to the device gallery. saveBitmap writes a bitmap into the
 * storage directory's "pictures" folder under a name taken from its URL. saveImageToGallery
 * refuses to run unless a file already exists at that same path, so for a given URL the cache
 * write must happen first, and the two name-deriving blocks must stay identical. ShareEntity turns
 * the response into share texts and four ordered lists of ItemEntity, each of which picks an icon
 * drawable from its func key.
 */
package cn.m4399.operate.share;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import cn.m4399.operate.FileUtils;
import cn.m4399.operate.JsonResultChecker;
import cn.m4399.operate.provider.AppConfigs;
import cn.m4399.operate.support.Activities;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppConfig;
import cn.m4399.operate.support.ResourceHelper;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.HttpClient;
import cn.m4399.operate.support.network.ResponseParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class ShareModel {
    private static final String shareUrl = "https://m.share-api.example/openapiv2/share.html";

    /**
     * Creates the same "<storageDir>/pictures" folder that saveImageToGallery checks and
     * saveBitmap writes into.
     */
    static void ensurePicturesDir() {
        FileUtils.prepareDir(AppConfig.launchConfig().storageDir() + File.separator +
                "pictures");
    }

    static void saveImageToGallery(Context context, Bitmap bitmap, String url,
                                   ResultCallback<Void> callback) {
        // A null bitmap fails at once with BAD, before the URL is touched.
        if (bitmap == null) {
            callback.onResult(AlResult.BAD);
            return;
        }
        // First get the picture name
        String fileName = url.substring(url.lastIndexOf("/")).replace("/", "");
        // The check runs on the whole URL and is case-sensitive, so ".../a?x=1" becomes
        // "a?x=1.jpg" and ".../a.PNG" becomes "a.PNG.jpg".
        if (!url.endsWith(".jpg") && !url.endsWith(".jpeg") && !url.endsWith(".png")) {
            fileName = fileName + ".jpg";
        }
        String pathDirectory = AppConfig.launchConfig().storageDir() + File.separator +
                "pictures";
        File picFile = new File(pathDirectory, fileName);
        // Only the cached file's presence is checked. The bytes written to the gallery come from
        // the bitmap argument, not from this file.
        if (!picFile.exists()) {
            // When the picture does not exist in the internal cache directory, the save shall fail
            callback.onResult(AlResult.BAD);
            return;
        }
        AlResult<Void> retResult = AlResult.OK;
        // Writing proceeds when the storage permission is granted or the platform is older than
        // runtime permissions. Otherwise the result is BAD and no permission is requested here.
        if (Activities.hasPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}) || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // An empty ContentValues row is inserted and its Uri then receives the PNG bytes. The
            // result is OK only when compress reports success.
            Uri uri = context.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
            try (OutputStream outputStream = context.getContentResolver().openOutputStream(uri, "rw")) {
                retResult = bitmap.compress(Bitmap.CompressFormat.PNG, 100,
                        outputStream) ? AlResult.OK : AlResult.BAD;
            } catch (IOException e) {
                retResult = AlResult.BAD;
                e.printStackTrace();
            }
        } else {
            retResult = AlResult.BAD;
        }
        callback.onResult(retResult);
    }

    /**
     * Sends the device info and the current user's state. HttpClient is given ShareEntity.class,
     * which carries the isSuccess and parse steps that build the ShareEntity for the callback.
     */
    static void fetchShareConfig(ResultCallback<ShareEntity> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("device", AppConfigs.instance().deviceInfo());
        params.put("state", AppConfigs.instance().currentUser().state);

        HttpClient.instance().url(shareUrl).params(params)
                .request(ShareEntity.class, callback);
    }

    static void saveBitmap(String url, Bitmap bitmap) {
        //get image name from the end of the picture address
        String fileName = url.substring(url.lastIndexOf("/")).replace("/", "");
        if (!url.endsWith(".jpg") && !url.endsWith(".jpeg") && !url.endsWith(".png")) {
            fileName = fileName + ".jpg";
        }

        String pathDirectory = AppConfig.launchConfig().storageDir() + File.separator +
                "pictures";
        // If the directory cannot be made, nothing is written and the caller gets no signal.
        if (FileUtils.makeDirs(pathDirectory)) {
            File picFile = new File(pathDirectory, fileName);
            try {
                // An existing file is kept as is. The first bitmap saved under a given name wins,
                // and later calls for a URL with the same trailing name do nothing.
                if (picFile.exists()) {
                    return;
                }
                // Try-with-resources closes the stream. Any exception, including a failed
                // compress, is swallowed by the outer catch.
                try (FileOutputStream fos = new FileOutputStream(picFile)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                }
            } catch (Exception e) {
            }
        }
    }

    static class ItemEntity implements Serializable {
        int icon;
        String func;
        String name;

        /**
         * optString yields an empty string for a missing key, so func is never null and the switch
         * cannot throw. An unmatched func leaves icon at 0.
         */
        void parse(JSONObject object) {
            name = object.optString("name");
            func = object.optString("func");

            // Pick the icon matching the func key; unknown keys leave the icon unset.
            switch (func) {
                case "wxhy":
                    icon = ResourceHelper.drawableId("m4399_ope_share_wechat_icon");
                    break;
                case "wxpyq":
                    icon = ResourceHelper.drawableId("m4399_ope_share_wzone_icon");
                    break;
                case "qq":
                    icon = ResourceHelper.drawableId("m4399_ope_share_qq_icon");
                    break;
                case "qzone":
                    icon = ResourceHelper.drawableId("m4399_ope_share_qzone_icon");
                    break;
                case "save":
                    icon = ResourceHelper.drawableId("m4399_ope_share_save_icon");
                    break;
                case "group":
                    icon = ResourceHelper.drawableId("m4399_ope_share_group_icon");
                    break;
                case "make":
                    icon = ResourceHelper.drawableId("m4399_ope_share_generate_icon");
                    break;
                case "pm":
                    icon = ResourceHelper.drawableId("m4399_ope_share_pm_icon");
                    break;
                case "feed":
                    icon = ResourceHelper.drawableId("m4399_ope_share_feed_icon");
                    break;
                default:
                    break;
            }
        }
    }

    static class ShareEntity implements ResponseParser, Serializable {

        String title;
        String notWeChat;
        String notQQ;
        String notQZone;
        String notGameBox;
        String url;
        String config;
        String shareSuccess;
        String saveFail;
        String saveSuccess;

        /**
         * parse fills these lists from the "detail" and "pic" sections, split into their "4399"
         * (internal) and "other" (external) objects. Item order follows the fixed sequence of add
         * calls, not the JSON order.
         */
        ArrayList<ItemEntity> detailsInternal = new ArrayList<>();
        ArrayList<ItemEntity> detailsExternal = new ArrayList<>();
        ArrayList<ItemEntity> picsInternal = new ArrayList<>();
        ArrayList<ItemEntity> picsExternal = new ArrayList<>();

        /**
         * A missing key gives a null object, which is skipped, so the lists hold only the entries
         * present in the response.
         */
        private void add(ArrayList<ItemEntity> items, JSONObject object) {
            if (object != null) {
                ItemEntity entity = new ItemEntity();
                entity.parse(object);
                items.add(entity);
            }
        }

        @Override
        public boolean isSuccess(int status, JSONObject content) {
            // Uses JsonResultChecker, set to expect 200 under "code" with "result" as the data
            // key, to decide whether the response body is accepted.
            return new JsonResultChecker().expect(200, "code")
                    .dataKey("result").check(content);
        }

        @Override
        public void parse(JSONObject body) {
            // The sections sit under "result", the key isSuccess requires.
            JSONObject result = body == null ? null : body.optJSONObject("result");
            if (result == null) {
                return;
            }

            // The external detail list offers "make" where the external pic list offers "save".
            // The other keys match between the two sections.
            JSONObject detail = result.optJSONObject("detail");
            if (detail != null) {
                JSONObject inner = detail.optJSONObject("4399");
                if (inner != null) {
                    add(detailsInternal, inner.optJSONObject("feed"));
                    add(detailsInternal, inner.optJSONObject("group"));
                    add(detailsInternal, inner.optJSONObject("pm"));
                }

                JSONObject ext = detail.optJSONObject("other");
                if (ext != null) {
                    add(detailsExternal, ext.optJSONObject("make"));
                    add(detailsExternal, ext.optJSONObject("qq"));
                    add(detailsExternal, ext.optJSONObject("qzone"));
                    add(detailsExternal, ext.optJSONObject("wxhy"));
                    add(detailsExternal, ext.optJSONObject("wxpyq"));
                }
            }

            JSONObject pics = result.optJSONObject("pic");
            if (pics != null) {
                JSONObject inner = pics.optJSONObject("4399");
                if (inner != null) {
                    add(picsInternal, inner.optJSONObject("feed"));
                    add(picsInternal, inner.optJSONObject("group"));
                    add(picsInternal, inner.optJSONObject("pm"));
                }

                JSONObject ext = pics.optJSONObject("other");
                if (ext != null) {
                    add(picsExternal, ext.optJSONObject("save"));
                    add(picsExternal, ext.optJSONObject("qq"));
                    add(picsExternal, ext.optJSONObject("qzone"));
                    add(picsExternal, ext.optJSONObject("wxhy"));
                    add(picsExternal, ext.optJSONObject("wxpyq"));
                }

                // url is set only when "pic" exists; without it url stays null.
                url = pics.optString("url");
            }

            JSONObject share = result.optJSONObject("share");
            // If "share" is absent these fields stay null, but a key missing inside "share" gives
            // an empty string.
            if (share != null) {
                title = share.optString("title");

                notGameBox = share.optString("not_gamebox");
                notQQ = share.optString("not_qq");
                notQZone = share.optString("not_qq_space");
                notWeChat = share.optString("not_weixin");

                saveSuccess = share.optString("save_success");
                saveFail = share.optString("save_fail");
                shareSuccess = share.optString("share_success");
            }

            // config is read straight from "result", so it is an empty string when absent, never
            // null.
            config = result.optString("config");
        }
    }
}
