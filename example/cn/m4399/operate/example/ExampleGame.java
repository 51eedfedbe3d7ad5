/*
 * The activity puts a vertical column of buttons in a scroll view, adds a results text view below
 * them, and then configures and inits the OperateCenter singleton. Each button calls one
 * OperateCenter, OperateAction or CloudArchive method. Every callback, and every call that returns
 * at once, reports through show, which appends a line to the text view and copies it to stdout.
 * buttons() exposes the column so ExampleGameRun can press each child in order.
 */
package cn.m4399.operate.example;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.m4399.operate.Archive;
import cn.m4399.operate.CloudArchive;
import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.OperateAction;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.Order;
import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.UpgradeProgress;
import cn.m4399.operate.User;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A short game that links the SDK in: it builds its config, inits, and has one button per public
 * job; each callback's result is shown in the text below the buttons.
 */
public class ExampleGame extends Activity {

    /** The game key; the intent extra of the same name may give another. */
    public static final String GAME_KEY = "example-game-key";

    /**
     * Filled only through show; it is created in onCreate before any button exists, so every
     * callback has somewhere to write.
     */
    private TextView results;
    /**
     * Holds the buttons in the order add was called, with the results view as the last child.
     */
    private LinearLayout buttons;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The column must exist before addButtons runs, because add puts each new button into it.
        buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.VERTICAL);
        results = new TextView(this);
        addButtons();
        // Adding results after addButtons places it below every button. Because it is a TextView
        // and not a Button, the runner's press loop skips it.
        buttons.addView(results);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(buttons);
        setContentView(scroll);

        // A game_key intent extra overrides GAME_KEY. When the activity is built with no extras,
        // as the runner does, this is null and GAME_KEY is used.
        String key = getIntent().getStringExtra("game_key");
        // Only the key varies between launches; portrait orientation and debug mode are fixed
        // here.
        OperateCenter.getInstance().setConfig(new OperateConfig.Builder(this)
                .setGameKey(key == null ? GAME_KEY : key)
                .setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                .setDebugEnabled(true)
                .build());
        // Three callbacks report the init result and any later account switches and logouts. Each
        // writes one line under its own job name.
        OperateCenter.getInstance().init(this, new OperateCenter.OnInitGlobalListener() {
            @Override
            public void onInitFinished(boolean ok, User user) {
                show("init", ok + ", " + user);
            }

            @Override
            public void onSwitchUserAccountFinished(boolean ok, User user) {
                show("switched", ok + ", " + user);
            }

            @Override
            public void onUserAccountLogout(boolean ok) {
                show("logout", String.valueOf(ok));
            }
        });
    }

    /** Show one result: what answered and what it said. */
    void show(String job, String result) {
        // For example, show("quit", "true") appends "quit: true".
        String line = job + ": " + result;
        results.append(line + "\n");
        // The "[example]" prefix matches the runner's own printed lines, so the game's results
        // interleave readably with its press lines.
        System.out.println("[example] " + line);
    }

    /** The buttons, in the order the runner presses them. */
    public LinearLayout buttons() {
        // This is the same layout that is on screen, so pressing its children exercises the real
        // listeners.
        return buttons;
    }

    /**
     * The order of add calls in addButtons is both the on-screen order and the runner's press
     * order.
     */
    private void add(String label, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(listener);
        buttons.addView(button);
    }

    /**
     * Login and account switching share this listener type. The job label is the only thing that
     * tells their lines apart; each line shows ok, the error code and the user.
     */
    private OperateCenter.OnLoginFinishedListener login(final String job) {
        return new OperateCenter.OnLoginFinishedListener() {
            @Override
            public void onLoginFinished(boolean ok, int error, User user) {
                show(job, ok + ", " + error + ", " + user);
            }
        };
    }

    /**
     * A generic code-and-message listener, used here for phone binding.
     */
    private OpeResultListener result(final String job) {
        return new OpeResultListener() {
            @Override
            public void onResult(int code, String msg) {
                show(job, code + ", " + msg);
            }
        };
    }

    private void addButtons() {
        // Held in finals for the anonymous listeners. Inside those listeners `this` is the
        // listener itself, so the activity is reached through game.
        final OperateCenter sdk = OperateCenter.getInstance();
        final Activity game = this;
        add("登录", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sdk.login(game, login("login"));
            }
        });
        add("切换账号", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sdk.switchAccount(game, login("switch"));
            }
        });
        add("注销", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // logout takes no callback here, so isLogin is read right after the call. The init
                // listener's onUserAccountLogout may report separately.
                sdk.logout();
                show("logout called", "isLogin=" + sdk.isLogin());
            }
        });
        add("充值", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id is "example" followed by the current millisecond count, so each press
                // builds an order with a new id.
                sdk.recharge(game, new Order(6, "example" + System.currentTimeMillis()).commodity("60 钻石"),
                        new OperateCenter.OnRechargeFinishedListener() {
                            @Override
                            public void onRechargeFinished(boolean ok, int code, String msg) {
                                show("recharge", ok + ", " + code + ", " + msg);
                            }
                        });
            }
        });
        add("分享", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // share and several other calls below take no listener. Their shown line only
                // records that the call returned, not what the player saw or did.
                sdk.share(game);
                show("share", "opened");
            }
        });
        add("评论", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sdk.comment(game);
                show("comment", "asked");
            }
        });
        add("绑定手机", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sdk.bindPhone(game, result("bind phone"));
            }
        });
        add("代金券", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sdk.showCoupon(game);
                show("coupons", "opened");
            }
        });
        add("用户中心", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // perform's return value is shown directly.
                show("user center", "perform=" + OperateAction.perform(OperateAction.USER_CENTER));
            }
        });
        add("客服", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show("customer service", "perform=" + OperateAction.perform(OperateAction.CUSTOMER_SERVICE));
            }
        });
        add("举报", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The report carries a role and a server name as string pairs.
                Map<String, String> info = new HashMap<>();
                info.put("role", "勇者");
                info.put("server", "1服");
                sdk.reportViolation(game, info);
                show("report", "opened");
            }
        });
        add("礼包", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sdk.showGift(game);
                show("gift", "asked");
            }
        });
        add("论坛", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sdk.showGameForum(game);
                show("forum", "asked");
            }
        });
        add("活动详情", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sdk.showActivityDetail(game, 1, "spring");
                show("activity detail", "opened");
            }
        });
        add("退出游戏", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the boolean the SDK passes to onQuitGame is shown; the activity is not
                // finished here.
                sdk.shouldQuitGame(game, new OperateCenter.OnQuitGameListener() {
                    @Override
                    public void onQuitGame(boolean ok) {
                        show("quit", String.valueOf(ok));
                    }
                });
            }
        });
        add("检查更新", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Progress is ignored; only the final code, message and upgrade info are shown.
                sdk.doCheck(game, new UpgradeProgress<UpgradeInfo>() {
                    @Override
                    public void onProgress(long current, long total) {
                    }

                    @Override
                    public void onFinished(int code, String message, UpgradeInfo data) {
                        show("upgrade check", code + ", " + message + ", " + data);
                    }
                });
            }
        });
        add("云存档：保存", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The archive is saved in slot 1. Success carries no data, so only "ok" is shown.
                archive().save(new Archive(1, "第一关", "hp=100"), new CloudArchive.SaveListener() {
                    @Override
                    public void onSuccess() {
                        show("archive save", "ok");
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        show("archive save", code + ", " + message);
                    }
                });
            }
        });
        add("云存档：列表", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                archive().list(new CloudArchive.ListListener() {
                    @Override
                    public void onSuccess(List<Archive> data) {
                        // Only the count is shown; per Archive's own documentation, listed
                        // archives carry no content.
                        show("archive list", data.size() + " archives");
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        show("archive list", code + ", " + message);
                    }
                });
            }
        });
    }

    /**
     * Fetched from CloudArchive on each press instead of being kept in a field.
     */
    private CloudArchive archive() {
        return CloudArchive.getCloudArchive();
    }
}
