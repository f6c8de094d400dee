package com.briradex.umeng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TDRickModuleTest {

    private static TDRickModule module(List<Object[]> answers) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ReactApplicationContext context = new ReactApplicationContext(activity);
        context.setCurrentActivity(activity);
        return new TDRickModule(context);
    }

    @Test
    public void getBlackBoxAnswersOnce() {
        List<Object[]> answers = new ArrayList<>();
        module(answers).getBlackBox(args -> answers.add(args));
        assertEquals(1, answers.size());
        System.out.println(java.util.Arrays.toString(answers.get(0)));
        assertEquals(1, answers.get(0)[0]);
    }
}
