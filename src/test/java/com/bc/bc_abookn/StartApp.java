/*
 * Each screen is built from the intent the previous screen started, so the walk follows the app's
 * own navigation rather than opening screens directly. show() prints the visible texts of a screen
 * depth-first and draws its decor view into a PNG using native graphics.
 */
package com.bc.bc_abookn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: Robolectric is the host. It launches Xidstory_main, signs in with an
 * account of the stand-in's data, prints the texts of each screen it reaches and writes a PNG of each
 * under target/screens/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        Xidstory_main main = Robolectric.buildActivity(Xidstory_main.class).setup().get();
        // Without a saved login, Xidstory_main is expected to start loginActivity first.
        Intent toLogin = shadowOf(main).getNextStartedActivity();
        loginActivity login = Robolectric.buildActivity(loginActivity.class, toLogin).setup().get();
        ((EditText) login.findViewById(R.id.loginid)).setText("prof1");
        ((EditText) login.findViewById(R.id.loginpass)).setText("pass1");
        show("login", login);
        login.findViewById(R.id.loginbtn).performClick();
        // A fresh Xidstory_main is built only after login finishes, so it starts with the
        // signed-in account.
        waitFor(login::isFinishing);

        main = Robolectric.buildActivity(Xidstory_main.class).setup().get();
        show("main", main);
        main.findViewById(R.id.consultbtn).performClick();
        Bsangdam_main home = Robolectric.buildActivity(Bsangdam_main.class, shadowOf(main).getNextStartedActivity()).setup().get();
        waitFor(() -> home.sdmaintitle1.getText().length() > 0);
        show("consultation home", home);
    }

    private static void show(String name, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + ")");
        printTexts(root);
        // Both sizes are raised to at least 1 because createBitmap rejects zero, which a view that
        // was never laid out reports.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // Spaces become underscores, e.g. "consultation home" is written as consultation_home.png;
        // PNG is lossless, so the quality 100 has no effect.
        try (FileOutputStream out = new FileOutputStream(new File(dir, name.replace(' ', '_') + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void printTexts(View view) {
        // A view that is not visible is skipped together with all its children. An EditText is a
        // TextView, so typed input such as the login id prints too.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
