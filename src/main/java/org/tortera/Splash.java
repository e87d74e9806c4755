/*
 * Plays a rotate animation on the splash image and, when it ends, closes itself and opens the
 * class that AppSupport.convertClass resolves for "MainActivity". onStop cancels the animation and
 * detaches its listener, so stopping the splash does not launch that screen.
 */
package org.tortera;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

public class Splash extends AppCompatActivity {
    private AnimatorSet anim;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(getResources().getIdentifier("activity_splash", "layout", getPackageName()));
    }

    @Override
    public void onStart()
    {
        super.onStart();
        final ImageView imageView = findViewById(getResources().getIdentifier("imageView", "id", getPackageName()));
        // Loaded anew on every onStart, so returning to the screen replays the animation from the
        // start with a fresh listener.
        anim = (AnimatorSet) AnimatorInflater.loadAnimator(this, getResources().getIdentifier("rotate", "animator", getPackageName()));
        anim.setTarget(imageView);
        anim.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                Splash.this.finish();
                Intent i = new Intent(Splash.this.getBaseContext(), AppSupport.convertClass(getPackageName(), "MainActivity"));
                startActivity(i);
            }
        });
        anim.start();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // left before the end: onStart plays it again
        anim.removeAllListeners();
        anim.cancel();
    }
}
