package cn.m4399.operate.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.stub.ReplacementServer;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the example game: starts the replacement server, points the SDK at it, launches the game
 * and presses each button in turn, printing each result. Nobody answers for the game box here, so
 * the purchase check page stays up and the jobs find the SDK not inited: the run prints what the
 * page asks of the player.
 * Run: {@code mvn -B -q test -Dtest=ExampleGameRun -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGameRun {

    /**
     * Each of the 50 rounds advances the main looper by 20 ms and sleeps 10 ms of real time: 1 s
     * of looper time and at least 0.5 s of wall time, so work on other threads can post its
     * results back.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    /**
     * Depth first, with the same indent at every depth; buttons are TextViews too, so their labels
     * print.
     */
    private static void print(View view, String indent) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE
                && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    @Test
    public void run() throws Exception {
        ReplacementServer server = ReplacementServer.start();
        // Set before the game is built, so the SDK already sees the replacement origin when
        // onCreate inits it.
        System.setProperty("operate.server", server.origin());
        server.games().add(ExampleGame.GAME_KEY);
        server.games().publishBuild(ExampleGame.GAME_KEY, 2, "1.1");
        System.out.println("[example] replacement server at " + server.origin());

        ExampleGame game = Robolectric.buildActivity(ExampleGame.class).setup().get();
        idle();
        // Null when nothing was started during setup and idling.
        Intent page = shadowOf(game).getNextStartedActivity();
        if (page != null) {
            Activity check = Robolectric.buildActivity(OperateActivity.class, page).setup().get();
            idle();
            System.out.println("[example] the purchase check page shows:");
            print(check.getWindow().getDecorView(), "[example]   ");
        }

        LinearLayout buttons = game.buttons();
        for (int i = 0; i < buttons.getChildCount(); i++) {
            View child = buttons.getChildAt(i);
            if (child instanceof Button) {
                System.out.println("[example] press " + ((Button) child).getText());
                // A job that throws is reported and the run goes on to the next button.
                try {
                    child.performClick();
                    idle();
                } catch (RuntimeException e) {
                    System.out.println("[example]   threw " + e);
                }
            }
        }
        // Reached only when nothing outside the per-button try throws.
        server.stop();
    }
}
