/*
 * Steps through a tutorial of animated GIFs, one per step, in the order MUR, CARTE, GROUPE,
 * AGENDA, DISCUSSION. currentState records the step, and onClick moves it to the neighbouring step
 * for the tapped button and swaps the GIF. At the boundaries of the sequence it also swaps which
 * of three button containers is visible. Each transition is written out per state, so the enum's
 * declaration order, which puts DISCUSSION third, does not drive the sequence.
 */
package fr.elnobex.naturapass.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import fr.elnobex.naturapass.R;

import pl.droidsonroids.gif.GifImageView;

public class TutorialActivity extends Activity implements View.OnClickListener {

    public enum STATE {
        MUR,
        CARTE,
        DISCUSSION,
        GROUPE,
        AGENDA
    }

    GifImageView gif_image;
    View btn_next_mur;
    View btn_prev_next;
    View btn_prev_close;
    RelativeLayout btn_suiviant, btn_prev, btn_next, btn_prev_2, btn_close;

    /**
     * Starts at MUR, the first step, so the first forward tap goes to CARTE.
     */
    private STATE currentState = STATE.MUR;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.tutorial_activity);
        gif_image = (GifImageView) findViewById(R.id.gif_image);
        btn_next_mur = findViewById(R.id.btn_next_mur);
        btn_prev_next = findViewById(R.id.btn_prev_next);
        btn_prev_close = findViewById(R.id.btn_prev_close);

        btn_suiviant = (RelativeLayout) findViewById(R.id.btn_suivant);
        btn_prev = (RelativeLayout) findViewById(R.id.btn_prev);
        btn_next = (RelativeLayout) findViewById(R.id.btn_next);
        btn_prev_2 = (RelativeLayout) findViewById(R.id.btn_prev_2);
        btn_close = (RelativeLayout) findViewById(R.id.btn_close);

        btn_suiviant.setOnClickListener(this);
        btn_prev.setOnClickListener(this);
        btn_next.setOnClickListener(this);
        btn_prev_2.setOnClickListener(this);
        btn_close.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Always jumps to CARTE whatever the current state, and replaces the first-step
            // container with the previous/next container.
            case R.id.btn_suivant: {
                gif_image.setImageResource(R.drawable.tut_carte_gif);
                currentState = STATE.CARTE;
                btn_next_mur.setVisibility(View.GONE);
                btn_prev_next.setVisibility(View.VISIBLE);
                break;
            }
            // Does nothing from MUR or DISCUSSION. Going back from CARTE to MUR also restores the
            // first-step container.
            case R.id.btn_prev: {
                if (currentState == STATE.CARTE) {
                    gif_image.setImageResource(R.drawable.tut_mur_gif);
                    currentState = STATE.MUR;
                    btn_prev_next.setVisibility(View.GONE);
                    btn_next_mur.setVisibility(View.VISIBLE);
                } else if (currentState == STATE.GROUPE) {
                    gif_image.setImageResource(R.drawable.tut_carte_gif);
                    currentState = STATE.CARTE;
                } else if (currentState == STATE.AGENDA) {
                    gif_image.setImageResource(R.drawable.tut_groupe_gif);
                    currentState = STATE.GROUPE;
                }
                break;
            }
            // Does nothing from MUR or DISCUSSION. Reaching DISCUSSION, the last step, swaps in
            // the container holding the back and close controls.
            case R.id.btn_next: {
                if (currentState == STATE.CARTE) {
                    gif_image.setImageResource(R.drawable.tut_groupe_gif);
                    currentState = STATE.GROUPE;
                } else if (currentState == STATE.GROUPE) {
                    gif_image.setImageResource(R.drawable.tut_agenda_gif);
                    currentState = STATE.AGENDA;
                } else if (currentState == STATE.AGENDA) {
                    gif_image.setImageResource(R.drawable.tut_chat_gif);
                    currentState = STATE.DISCUSSION;
                    btn_prev_next.setVisibility(View.GONE);
                    btn_prev_close.setVisibility(View.VISIBLE);
                }
                break;
            }
            // Always returns to AGENDA and brings back the previous/next container.
            case R.id.btn_prev_2: {
                gif_image.setImageResource(R.drawable.tut_agenda_gif);
                currentState = STATE.AGENDA;
                btn_prev_close.setVisibility(View.GONE);
                btn_prev_next.setVisibility(View.VISIBLE);
                break;
            }
            case R.id.btn_close: {
                finish();
                break;
            }
        }
    }
}
