/*
 * Checks ToolUtils orientation calls. Each call sets the activity's requested orientation and may
 * hold a Lua callback id, which is answered when onConfigurationChanged reports a turn and is then
 * released. turn() copies the current configuration, changes only its orientation and passes it
 * straight to the activity.
 */
package com.tencent.tmgp.glzp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

import com.seltedor.utils.ToolUtils;

import org.junit.Test;

public class OrientationTest extends GlzpTestBase {
    @Test
    public void luaHearsWhenTheScreenHasTurned() {
        // Callback 4 gets no answer from the request alone; it is answered by the turn that
        // follows.
        ToolUtils.changeOrientationToLandscape(4);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, glzp.getRequestedOrientation());
        turn(Configuration.ORIENTATION_LANDSCAPE);
        assertEquals("ORIENTATION_LANDSCAPE", lastLua(4));
        assertTrue(released(4));
        ToolUtils.changeOrientationToPortrait(5);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, glzp.getRequestedOrientation());
        turn(Configuration.ORIENTATION_PORTRAIT);
        assertEquals("ORIENTATION_PORTRAIT", lastLua(5));
    }

    @Test
    public void eachCallbackIsCalledOnceAndAReplacedOneIsReleased() {
        // Registering 5 releases 4 unanswered. After the two turns, 4 has received nothing and 5
        // exactly one value, ORIENTATION_PORTRAIT.
        ToolUtils.changeOrientationToLandscape(4);
        ToolUtils.changeOrientationToPortrait(5);
        assertTrue(released(4));
        turn(Configuration.ORIENTATION_UNDEFINED);
        turn(Configuration.ORIENTATION_LANDSCAPE);
        assertTrue(lua(4).isEmpty());
        assertEquals(1, lua(5).size());
        assertEquals("ORIENTATION_PORTRAIT", lastLua(5));
        // The overloads without an id change the orientation without holding any callback.
        ToolUtils.changeOrientationToLandscape();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, glzp.getRequestedOrientation());
        ToolUtils.changeOrientationToPortrait();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, glzp.getRequestedOrientation());
    }

    @Test
    public void fixLandscapeTurnsToTheNamedSideAndAnswersAtOnce() {
        // "LandscapeLeft" gives reverse landscape and "LandscapeRight" gives landscape. "" gives
        // sensor landscape, and the unlisted "Upright" also gives landscape. Each call answers its
        // id at once with "" and releases it.
        String[] sides = {"LandscapeLeft", "", "LandscapeRight", "Upright"};
        int[] wanted = {ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE};
        for (int i = 0; i < sides.length; i++) {
            ToolUtils.fixLandscape(sides[i], 40 + i);
            assertEquals(sides[i], wanted[i], glzp.getRequestedOrientation());
            assertEquals("", lastLua(40 + i));
            assertTrue(released(40 + i));
        }
        // A later turn does not answer 43 again: it keeps exactly one value.
        turn(Configuration.ORIENTATION_LANDSCAPE);
        assertEquals(1, lua(43).size());
    }

    private void turn(int orientation) {
        Configuration config = new Configuration(glzp.getResources().getConfiguration());
        config.orientation = orientation;
        glzp.onConfigurationChanged(config);
    }
}
