/*
 * Shows a two-panel partner screen that cross-fades between its panels on a timer, blinks a button
 * after each fade of the first panel, and closes itself when the sequence ends. startAnimation
 * chains the stages through animator end listeners and delayed Handler posts, so each stage is
 * scheduled only when the one before it has finished. The four fade animators are created once and
 * reused across stages. Without a tap the screen closes after 21,500 ms: 5000 + 500 + 5000 + 500 +
 * 5000 + 500 + 5000. Tapping either panel ends it early with RESULT_OK when a connection is
 * available, and the close area ends it without setting a result.
 */
package fr.elnobex.naturapass.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.ConnectivityUtils;

import java.util.ArrayList;

public class GameFairActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Milliseconds a frame stays on screen; it is also the delay before the first fade and before
     * closing.
     */
    private static final int TIME_IN_FRAME = 5000;

    /**
     * Milliseconds each fade or cross-fade lasts.
     */
    private static final int TIME_CHANGE_FRAME = 500;

    /**
     * Milliseconds for each half of a blink, so one fade-out-and-back blink takes 400 ms.
     */
    private static final int TIME_BLINK = 200;

    private RelativeLayout rl_pic1;

    private RelativeLayout rl_pic2;

    private RelativeLayout rl_close;

    private ImageButton btBlink;

    /**
     * Blinks per trigger; blinkCount counts finished blinks and is reset to 0 each time a panel-1
     * fade ends.
     */
    private int numOfBlinks = 3;

    private int blinkCount = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.partners_adv);

        rl_pic1 = (RelativeLayout) findViewById(R.id.rl_pic1);
        rl_pic2 = (RelativeLayout) findViewById(R.id.rl_pic2);
        rl_close = (RelativeLayout) findViewById(R.id.close);
        btBlink = (ImageButton) findViewById(R.id.bt_blink);
        rl_pic1.setOnClickListener(this);
        rl_pic2.setOnClickListener(this);
        rl_close.setOnClickListener(this);


        startAnimation();
    }

    public void startAnimation() {
        // Only fadePic1To0 gets its own duration; the other three take TIME_CHANGE_FRAME from the
        // AnimatorSet that plays them.
        final ObjectAnimator fadePic1To1 = ObjectAnimator.ofFloat(rl_pic1, "alpha", 0f, 1f);
        final ObjectAnimator fadePic1To0 = ObjectAnimator.ofFloat(rl_pic1, "alpha", 1f, 0f);
        fadePic1To0.setDuration(TIME_CHANGE_FRAME);

        final ObjectAnimator fadePic2To1 = ObjectAnimator.ofFloat(rl_pic2, "alpha", 0f, 1f);
        final ObjectAnimator fadePic2To0 = ObjectAnimator.ofFloat(rl_pic2, "alpha", 1f, 0f);

        final AnimatorSet animatorPic1To0 = new AnimatorSet();
        // after(TIME_IN_FRAME) delays the first fade-out by 5000 ms, so panel 1 is shown for five
        // seconds before anything moves.
        animatorPic1To0.play(fadePic1To0).after(TIME_IN_FRAME);
        animatorPic1To0.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);


                // The end callback runs on the UI thread, so this Handler posts back to it; the
                // 5000 ms wait holds the current frame before the next swap.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Panel 1 fades back in while panel 2 fades out, both over 500 ms, because
                        // the set duration applies to each child.
                        AnimatorSet swapPic2 = new AnimatorSet();
                        ArrayList<Animator> animatorList = new ArrayList<>();
                        animatorList.add(fadePic2To0);
                        animatorList.add(fadePic1To1);
                        swapPic2.setDuration(TIME_CHANGE_FRAME);
                        swapPic2.playTogether(animatorList);
                        swapPic2.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);

                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Reverses the previous swap: panel 1 fades out while
                                        // panel 2 fades in.
                                        AnimatorSet swapPic1 = new AnimatorSet();
                                        ArrayList<Animator> animatorList = new ArrayList<>();
                                        animatorList.add(fadePic1To0);
                                        animatorList.add(fadePic2To1);
                                        swapPic1.setDuration(TIME_CHANGE_FRAME);
                                        swapPic1.playTogether(animatorList);
                                        swapPic1.addListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                super.onAnimationEnd(animation);

                                                // Once the last frame has been shown for 5000 ms,
                                                // the activity closes itself without setting a
                                                // result.
                                                new Handler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        finish();
                                                    }
                                                },TIME_IN_FRAME);


                                            }
                                        });
                                        swapPic1.start();
                                    }
                                }, TIME_IN_FRAME);

                            }
                        });
                        swapPic2.start();
                    }
                }, TIME_IN_FRAME);



            }
        });
        animatorPic1To0.start();

        // This listener is attached to both panel-1 fade animators. It fires at the end of each
        // panel-1 fade, including the fades played inside the cross-fade sets, for three triggers
        // in the full sequence.
        AnimatorListenerAdapter blinkListener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                blinkCount = 0;

                // Given a single value, each animator starts from the button's current alpha, so
                // the set fades the button to 0 and back to 1, each step taking TIME_BLINK.
                ObjectAnimator fadeInOut = ObjectAnimator.ofFloat(btBlink, "alpha", 0f);
                ObjectAnimator fadeOutIn = ObjectAnimator.ofFloat(btBlink, "alpha", 1f);
                final AnimatorSet mAnimationSet = new AnimatorSet();

                mAnimationSet.playSequentially(fadeInOut, fadeOutIn);
                mAnimationSet.setDuration(TIME_BLINK);

                mAnimationSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The same set is restarted until blinkCount reaches numOfBlinks. Ends at
                        // counts 1 and 2 restart it and count 3 stops it, giving three 400 ms
                        // blinks.
                        blinkCount++;
                        if (blinkCount < numOfBlinks)
                            mAnimationSet.start();
                    }
                });

                mAnimationSet.start();
            }
        };

        fadePic1To1.addListener(blinkListener);
        fadePic1To0.addListener(blinkListener);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_pic1:
            case R.id.rl_pic2:
                // A panel tap only counts while the device is online; offline the screen stays
                // open and a toast explains why.
                if (ConnectivityUtils.isConnected(this)) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    showToast(getString(R.string.no_internet));
                }
                break;
            case R.id.close:
                finish();
                break;
        }
    }
}
