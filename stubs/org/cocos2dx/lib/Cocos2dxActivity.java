// Stand-in for the cocos2d-x engine, which is not part of this project (see README.md).
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the cocos2d-x engine's activity: the engine and its GL view are not part of this
 * project, so it only records itself for Cocos2dxHelper.getActivity(), as the engine does.
 */
public class Cocos2dxActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Cocos2dxHelper.init(this);
    }
}
