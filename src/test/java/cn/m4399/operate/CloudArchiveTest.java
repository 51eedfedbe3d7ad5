/*
 * Robolectric tests of the cloud archive flow. setUp starts the SDK, logs in as "甲", initialises
 * CloudArchive with a shared Heard and waits for both the init outcome and the first user-change
 * callback, so every test starts with a bound archive. The save, get and list helpers turn the
 * callback API into return values: the success object, or "code message" on failure, read through
 * Sdk.await. The tests cover a save-then-read round trip, the failure codes, and rebinding when
 * the player changes.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.provider.OperateCode;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CloudArchiveTest {

    private Activity game;
    private final Heard heard = new Heard();

    @Before
    public void setUp() throws Exception {
        game = Sdk.game();
        Sdk.init(game, new Sdk.Events());
        Sdk.login(game, "甲");
        CloudArchive.init("勇者", heard);
        Sdk.await(heard.done);
        // Init reports twice, once on done and once on change, and both are awaited so
        // initReportsSuccess can read the record that was bound.
        Sdk.await(heard.change);
    }

    @Test
    public void initReportsSuccess() {
        assertEquals("ok", heard.done.get());
        assertTrue(CloudArchive.isInited());
        // Index 1 of the change pair is the newly bound archive; index 0 is the one it replaced.
        assertNotNull(heard.change.get()[1]);
    }

    @Test
    public void savedArchivesAreListedAndReadBack() throws Exception {
        CloudArchive archive = CloudArchive.getCloudArchive();
        assertEquals("ok", save(archive, new Archive(1, "第一关", "hp=10")));
        assertEquals("ok", save(archive, new Archive(2, "第二关", "hp=7")));

        // A successful list stores a List and a failed one stores a String, so a failure shows up
        // here as a ClassCastException.
        List<?> list = (List<?>) list(archive);
        assertEquals(2, list.size());
        assertEquals("第二关", ((Archive) list.get(1)).getTitle());
        for (Object item : list) {
            Archive read = (Archive) get(archive, ((Archive) item).getId());
            assertEquals(((Archive) item).getTitle(), read.getTitle());
            // Each item is fetched again by id, and its content must match what was saved under
            // that id: 1 gives "hp=10", 2 gives "hp=7".
            assertEquals(read.getId() == 1 ? "hp=10" : "hp=7", read.getContent());
            assertTrue(read.getUpdateTime() > 0);
        }
    }

    @Test
    public void refusalsGiveCode3AndOtherErrorsCode5() throws Exception {
        // A refusal from the server arrives as FAILED plus the server's message, here for an id
        // that was never saved.
        assertEquals(OperateCode.FAILED + " 存档 99 不存在", get(CloudArchive.getCloudArchive(), 99));

        // Nothing answers on port 1 of loopback, so the request fails below the server level and
        // is expected to report ABORTED. Sdk.server() sits in finally so it runs even when the
        // assertion throws.
        System.setProperty("operate.server", "http://127.0.0.1:1");
        try {
            assertTrue(((String) list(CloudArchive.getCloudArchive())).startsWith(OperateCode.ABORTED + " "));
        } finally {
            Sdk.server();
        }

        OperateCenter.getInstance().logout();
        // Runs the work queued on the main looper, so the effects of logout land before list is
        // called.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(OperateCode.FAILED + " 请先登录", list(CloudArchive.getCloudArchive()));
    }

    @Test
    public void logoutAndLoginAsAnotherPlayerRebindTheArchive() throws Exception {
        save(CloudArchive.getCloudArchive(), new Archive(1, "甲的存档", "a"));
        // Clearing change means the value awaited next can only come from the logout callback, not
        // from the one setUp saw.
        heard.change.set(null);
        OperateCenter.getInstance().logout();
        CloudArchive[] out = Sdk.await(heard.change);
        // After logout nothing is bound, while out[0] keeps 甲's archive for the last assertion.
        assertNull(out[1]);

        heard.change.set(null);
        Sdk.login(game, "乙");
        CloudArchive[] in = Sdk.await(heard.change);
        // The old side is null because logout had already unbound 甲.
        assertNull(in[0]);
        // The new player starts with no archives even though 甲 saved one under id 1.
        assertEquals(0, ((List<?>) list(in[1])).size());
        save(in[1], new Archive(1, "乙的存档", "b"));
        assertEquals("乙的存档", ((Archive) get(in[1], 1)).getTitle());
        // The archive handed over at logout still reads 甲's data, not 乙's save under the same id.
        assertEquals("甲的存档", ((Archive) get(out[0], 1)).getTitle());
    }

    /** What init heard: "ok" or the failure, and the last user change. */
    private static final class Heard implements CloudArchive.InitListener, CloudArchive.SaveListener {
        final AtomicReference<Object> done = new AtomicReference<>();
        final AtomicReference<CloudArchive[]> change = new AtomicReference<>();

        @Override
        public void onSuccess() {
            done.set("ok");
        }

        @Override
        public void onFailure(int code, String message) {
            done.set(code + " " + message);
        }

        @Override
        public void onUserChanged(CloudArchive old, CloudArchive record) {
            change.set(new CloudArchive[]{old, record});
        }
    }

    /**
     * A fresh Heard per save keeps the save's outcome apart from the init results in the shared
     * one.
     */
    private static Object save(CloudArchive archive, Archive data) throws InterruptedException {
        Heard saved = new Heard();
        archive.save(data, saved);
        return Sdk.await(saved.done);
    }

    private static Object get(CloudArchive archive, int id) throws InterruptedException {
        final AtomicReference<Object> answer = new AtomicReference<>();
        archive.get(id, new CloudArchive.GetListener() {
            @Override
            public void onSuccess(Archive data) {
                answer.set(data);
            }

            @Override
            public void onFailure(int code, String message) {
                answer.set(code + " " + message);
            }
        });
        return Sdk.await(answer);
    }

    private static Object list(CloudArchive archive) throws InterruptedException {
        final AtomicReference<Object> answer = new AtomicReference<>();
        archive.list(new CloudArchive.ListListener() {
            @Override
            public void onSuccess(List<Archive> data) {
                answer.set(data);
            }

            @Override
            public void onFailure(int code, String message) {
                answer.set(code + " " + message);
            }
        });
        return Sdk.await(answer);
    }
}
