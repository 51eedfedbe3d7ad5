/*
 * A captcha panel that links the slider to the block image and handles loading, refreshing and a
 * short refresh cooldown. Slider changes move the block through dragTo. When a drag ends, the
 * block offset is scaled to a fixed 544 width and passed to the VerifyListener as the answer. The
 * host calls showLoadingState, then showCaptcha with new bitmaps, and reset after a check. The
 * countdown and refresh methods switch between a seconds label and the refresh control.
 */
package cn.m4399.operate.account.verify;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResourceHelper;
import cn.m4399.operate.support.ResultCallback;

/**
 * Block captcha verify.
 */
public class BlockVerifyLayout extends RelativeLayout implements View.OnClickListener,
        BlockSeekBar.DragListener {

    private final BlockSeekBar seekBar;
    private final BlockContainer blockView;
    private final View loadingView;
    private final LoadingView refreshView;
    private final TextView countdownText;

    private VerifyListener listener;
    private final int initialProgress;

    public BlockVerifyLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BlockVerifyLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final View root = LayoutInflater.from(getContext())
                .inflate(ResourceHelper.layoutId("m4399_ope_verify_block_layout"), this);

        this.seekBar = (BlockSeekBar) root.findViewById(ResourceHelper.viewId("m4399_seek_captcha_bar"));
        this.blockView = (BlockContainer) root.findViewById(ResourceHelper.viewId("m4399_seek_captcha_view"));
        this.loadingView = root.findViewById(ResourceHelper.viewId("m4399_seek_captcha_loading_view"));
        this.refreshView = (LoadingView) root.findViewById(ResourceHelper.viewId("m4399_seek_captcha_refresh_progress"));
        this.countdownText = (TextView) root.findViewById(ResourceHelper.viewId("m4399_seek_captcha_refresh_countdown"));
        this.refreshView.setOnClickListener(this);

        // The title shows whatever text data the loader delivers.
        TextLoader.load("sdk_captcha_captcha", new ResultCallback<String>() {
            @Override
            public void onResult(AlResult<String> result) {
                // Set the captcha title.
                ((TextView) root.findViewById(ResourceHelper.viewId("m4399_seek_captcha_title"))).setText(result.data());
            }
        });

        // With width 600 the base offset is 50, the starting progress is 30 and the slider max is
        // 550. The slider range thus matches dragTo's range of base offset to right edge.
        int offset = blockView.getW() / 12;
        this.blockView.setBaseOffset(offset);
        this.initialProgress = offset - 20;

        this.seekBar.setMax(blockView.getW() - offset);
        this.seekBar.setProgress(initialProgress);
        this.seekBar.setListener(this);
    }

    @Override
    public void onDragStart() {

    }

    @Override
    public void onProgressChanged(int progress) {
        this.blockView.dragTo(progress);
    }

    @Override
    public void onDragEnd() {
        // This scales the offset to a 544-unit width, multiplying before dividing to keep
        // precision. For example, offset 100 on a 272-pixel width gives 200.
        int progress = blockView.getOffset() * 544 / blockView.getW();
        if (null != listener) {
            listener.onVerify(progress);
        }
    }

    public void showCaptcha(BlockBitmaps bitmaps) {
        loadingView.setVisibility(View.INVISIBLE);
        blockView.setVisibility(View.VISIBLE);

        // Beautify the background.
        bitmaps.background = BitmapUtils.scaleToHeight(bitmaps.background, blockView.getH());
        bitmaps.background = BitmapUtils.roundCorners(
                bitmaps.background,
                ResourceHelper.dpToPx(6.0F));
        // Beautify the block captcha.
        bitmaps.block = BitmapUtils.scaleToHeight(bitmaps.block, blockView.getH());

        // The slider is reset after the bitmaps are set and touch is enabled last, so new images
        // are not dragged from a stale position.
        this.blockView.setBlocks(bitmaps);
        this.seekBar.setProgress(initialProgress);
        this.seekBar.setTouchable(true);
    }

    public void reset(boolean refresh) {
        // Without a refresh the slider snaps back. With a refresh it slides back. Either way the
        // block animates to zero and then reports onRefresh(false).
        if (!refresh) {
            this.seekBar.jumpToProgress(initialProgress);
        } else {
            this.seekBar.animateToProgress(initialProgress);
        }

        this.blockView.resetOffset(new BlockContainer.ResetListener() {
            @Override
            public void onReset() {
                if (null != listener) {
                    listener.onRefresh(false);
                }
            }
        });
    }

    public void showLoadingState() {
        this.loadingView.setVisibility(View.VISIBLE);
        this.blockView.setVisibility(View.INVISIBLE);
        // The slider is zeroed and locked until showCaptcha enables it again.
        this.seekBar.jumpToProgress(0);
        this.seekBar.setTouchable(false);
    }

    public void startCountdown() {
        this.countdownText.setVisibility(View.VISIBLE);
        this.refreshView.setVisibility(View.GONE);
        // This shows the remaining seconds in place of the refresh control for three seconds,
        // after which onFinish brings the control back.
        countdownTimer.start();
    }

    public void stopCountdown() {
        // Cancelling skips onFinish, so the views are switched back here instead.
        countdownTimer.cancel();
        countdownText.setVisibility(View.GONE);
        refreshView.setVisibility(View.VISIBLE);
    }

    public void startRefreshing() {
        this.refreshView.startLoading();
    }

    public void stopRefreshing() {
        this.refreshView.stopLoading();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ResourceHelper.viewId("m4399_seek_captcha_refresh_progress")) {
            if (null != listener) {
                // A tap on the refresh control is the only source of onRefresh(true).
                listener.onRefresh(true);
            }
        }
    }

    private final CountDownTimer countdownTimer = new CountDownTimer(3000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division drops the fraction, so 2400 ms left shows 2.
            String count = String.valueOf(millisUntilFinished / 1000);
            countdownText.setText(count);
        }

        @Override
        public void onFinish() {
            countdownText.setVisibility(View.GONE);
            refreshView.setVisibility(View.VISIBLE);
        }
    };

    @Override
    protected void onDetachedFromWindow() {
        // The timer is cancelled on detach so later ticks do not touch detached views.
        countdownTimer.cancel();
        super.onDetachedFromWindow();
    }

    public void setListener(VerifyListener listener) {
        this.listener = listener;
    }

    public interface VerifyListener {
        void onVerify(int progress);

        void onRefresh(boolean manual);
    }
}
