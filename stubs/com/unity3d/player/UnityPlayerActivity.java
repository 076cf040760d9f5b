// A plain stand-in for Unity's UnityPlayerActivity, which the game brings: Unity is the host and is
// not rebuilt here. Its FrameLayout stands for Unity's player view.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class UnityPlayerActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this));
    }
}
