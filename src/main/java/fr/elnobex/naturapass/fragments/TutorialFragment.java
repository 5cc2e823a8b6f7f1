/*
 * Walks the user through a fixed series of animated tutorial steps, in the order MUR, CARTE,
 * GROUPE, AGENDA, DISCUSSION. currentState records the step on screen, and each button click looks
 * at that step to pick the next GIF and the new state. Three button groups are swapped so that
 * only one set of controls is visible at a time. Closing removes the fragment from the back stack
 * and stores the IS_DISPLAY_TUTS flag as true.
 */
package fr.elnobex.naturapass.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.PreferenceUtils;

import pl.droidsonroids.gif.GifImageView;

public class TutorialFragment extends Fragment implements View.OnClickListener {

    /**
     * The order of the constants is not the order of the steps (DISCUSSION is declared before
     * GROUPE). Nothing uses ordinals; the sequence is set only by the branches in onClick.
     */
    public enum STATE{
        MUR, CARTE, DISCUSSION, GROUPE, AGENDA
    }
    RelativeLayout btn_suiviant, btn_prev, btn_next,btn_prev_2,btn_close;

    /**
     * These are button groups toggled by onClick: btn_next_mur is shown on the MUR step,
     * btn_prev_next on the middle steps, and btn_prev_close on the last step.
     */
    View btn_next_mur,btn_prev_next,btn_prev_close;
    GifImageView gif_image;
    /**
     * The tutorial starts on MUR, and the only way to leave it is btn_suivant.
     */
    private STATE currentState = STATE.MUR;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tutorial_activity,container,false);
        gif_image=(GifImageView)view.findViewById(R.id.gif_image);
        btn_next_mur=view.findViewById(R.id.btn_next_mur);
        btn_prev_next=view.findViewById(R.id.btn_prev_next);
        btn_prev_close=view.findViewById(R.id.btn_prev_close);
        btn_suiviant=(RelativeLayout)view.findViewById(R.id.btn_suivant);
        btn_prev=(RelativeLayout)view.findViewById(R.id.btn_prev);
        btn_next=(RelativeLayout)view.findViewById(R.id.btn_next);
        btn_prev_2=(RelativeLayout)view.findViewById(R.id.btn_prev_2);
        btn_close=(RelativeLayout)view.findViewById(R.id.btn_close);
        btn_suiviant.setOnClickListener(this);
        btn_prev.setOnClickListener(this);
        btn_next.setOnClickListener(this);
        btn_prev_2.setOnClickListener(this);
        btn_close.setOnClickListener(this);
        // Consume clicks so they don't reach the views underneath
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_close:
                // popBackStack is asynchronous, so getActivity() is still non-null when the flag
                // is saved on the next line.
                getActivity().getSupportFragmentManager().popBackStack();
                PreferenceUtils.saveBoolean("IS_DISPLAY_TUTS",true,getActivity());
                break;
            // Next only acts in CARTE, GROUPE and AGENDA. In MUR, forward is btn_suivant, and
            // DISCUSSION has no next step, so clicks in those states change nothing.
            case R.id.btn_next:
                if(currentState == STATE.CARTE) {
                    gif_image.setImageResource(R.drawable.tut_groupe_gif);
                    currentState = STATE.GROUPE;
                }else if(currentState == STATE.GROUPE) {
                    gif_image.setImageResource(R.drawable.tut_agenda_gif);
                    currentState = STATE.AGENDA;
                }else if(currentState == STATE.AGENDA){
                    // Reaching the last step swaps the middle button group for the prev/close
                    // group.
                    gif_image.setImageResource(R.drawable.tut_chat_gif);
                    currentState = STATE.DISCUSSION;
                    btn_prev_next.setVisibility(View.GONE);
                    btn_prev_close.setVisibility(View.VISIBLE);
                }
                break;
            // Going back from CARTE returns to the first step and restores its button group. In
            // MUR and DISCUSSION this button does nothing, because back from DISCUSSION is
            // btn_prev_2.
            case R.id.btn_prev:
                if(currentState == STATE.CARTE) {
                    gif_image.setImageResource(R.drawable.tut_mur_gif);
                    currentState = STATE.MUR;
                    btn_prev_next.setVisibility(View.GONE);
                    btn_next_mur.setVisibility(View.VISIBLE);
                }else if(currentState == STATE.GROUPE) {
                    gif_image.setImageResource(R.drawable.tut_carte_gif);
                    currentState = STATE.CARTE;
                }else if(currentState == STATE.AGENDA){
                    gif_image.setImageResource(R.drawable.tut_groupe_gif);
                    currentState = STATE.GROUPE;
                }

                break;
            // Runs the same way whatever the current state, moving from MUR to CARTE and switching
            // to the middle button group.
            case R.id.btn_suivant:
                gif_image.setImageResource(R.drawable.tut_carte_gif);
                currentState = STATE.CARTE;
                btn_next_mur.setVisibility(View.GONE);
                btn_prev_next.setVisibility(View.VISIBLE);
                break;
            // Goes back from the last step to AGENDA and reverses the button swap made when
            // DISCUSSION was reached.
            case R.id.btn_prev_2:
                gif_image.setImageResource(R.drawable.tut_agenda_gif);
                currentState = STATE.AGENDA;
                btn_prev_close.setVisibility(View.GONE);
                btn_prev_next.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }
}
