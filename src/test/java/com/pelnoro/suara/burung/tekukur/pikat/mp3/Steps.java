/*
 * Drives the launcher activity Audio262058 the way a user would and reports what it shows as text.
 * The constructor sets the activity up through Robolectric. Each run() call then parses one step
 * line, acts on views found by resource id name, and ends by letting the Host settle pending work
 * and answer system screens as the user. screen() walks only shown views and returns labelled
 * lines (title, rows, track, controls, menu, dialog, toast, started) that tests match with
 * containsString or cut apart. Because every step settles first, a screen() call after run() sees
 * the finished result.
 */
package com.pelnoro.suara.burung.tekukur.pikat.mp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The steps of the start (see README), on the launcher activity with the host's part: each step
 * does what a user would, and screen() tells what the screen then shows.
 */
final class Steps {

    /**
     * Tests use host.app to read broadcasts and default sounds, and host.settle() to finish
     * background work.
     */
    final Host host = new Host();
    final ActivityController<Audio262058> controller;
    /**
     * The toast text reported by the previous screen() call; ShadowToast keeps returning the
     * newest toast, so this keeps one toast from being reported twice.
     */
    private String lastToast;

    Steps() {
        // setup() takes the activity through create, start, resume and visible; settling then lets
        // its start-up loading finish before the first step.
        controller = Robolectric.buildActivity(Audio262058.class).setup();
        host.settle();
    }

    Audio262058 activity() {
        return controller.get();
    }

    /** Runs one step, such as "tap 1" or "hold 0 Track info". */
    void run(String line) throws Exception {
        // The limit of 3 keeps spaces in the last part, so "hold 0 Track info" splits into "hold",
        // "0" and "Track info".
        String[] step = line.trim().split("\\s+", 3);
        switch (step[0]) {
            case "tap":
                row(Integer.parseInt(step[1])).performClick();
                break;
            case "click":
                view(step[1]).performClick();
                break;
            case "menu":
                Menu menu = optionsMenu();
                // The menu is prepared first so each item's visible and enabled state matches the
                // current playback before the item with that id name is run.
                activity().onPrepareOptionsMenu(menu);
                menu.performIdentifierAction(id(step[1]), 0);
                break;
            case "hold":
                row(Integer.parseInt(step[1])).performLongClick();
                // The long click opens the row's context menu as a list dialog; settling first
                // makes sure the dialog exists before an item is picked from it.
                host.settle();
                pickFromList(step.length > 2 ? step[2] : "");
                break;
            case "dialog":
                Dialog dialog = ShadowDialog.getLatestDialog();
                // Only a support AlertDialog is answered; any other dialog is left as it is.
                // "positive" presses the positive button, and any other word presses the negative
                // one.
                if (dialog instanceof android.support.v7.app.AlertDialog) {
                    ((android.support.v7.app.AlertDialog) dialog).getButton("positive".equals(step[1])
                            ? Dialog.BUTTON_POSITIVE : Dialog.BUTTON_NEGATIVE).performClick();
                }
                break;
            case "seek":
                SeekBar seekBar = (SeekBar) view("seekbar");
                seekBar.setProgress(Integer.parseInt(step[1]));
                // setProgress reports the change with fromUser false, so the listener is called
                // again with fromUser true, as a user's drag would report it.
                shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, seekBar.getProgress(), true);
                break;
            case "wait":
                // The step gives seconds, converted to milliseconds: "wait 1.5" waits 1500.
                host.waitFor((long) (Double.parseDouble(step[1]) * 1000));
                break;
            case "back":
                activity().onBackPressed();
                break;
            case "restart":
                // The activity is stopped and started again on the same instance, with background
                // work settled while it is stopped.
                controller.pause().stop();
                host.settle();
                controller.restart().start().resume();
                break;
            case "rotate":
                int orientation = activity().getResources().getConfiguration().orientation;
                android.content.res.Configuration config = new android.content.res.Configuration(activity().getResources().getConfiguration());
                // Flips between the Configuration orientation values 2 (landscape) and 1
                // (portrait); visible() then attaches the window again so views report as shown
                // after the change.
                config.orientation = orientation == 2 ? 1 : 2;
                controller.configurationChange(config);
                controller.visible();
                break;
            case "shot":
                host.settle();
                View root = activity().getWindow().getDecorView();
                // Renders the whole decor view into a bitmap of its laid-out size and saves it as
                // a PNG at the path given in the step.
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream(step[1])) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + step[0]);
        }
        // Every step ends this way, so finished work and any system screen the app opened are
        // dealt with before the test reads the screen.
        host.settle();
        host.answerAsUser(activity());
    }

    /** Picks the item with this title from the open list dialog (the row's context menu). */
    private void pickFromList(String title) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // find() returns only shown views, so a dialog that is closed or has no visible list
        // counts as no context menu.
        ListView list = dialog == null ? null : find(dialog.getWindow().getDecorView(), ListView.class);
        if (list == null) {
            throw new IllegalStateException("no context menu is open");
        }
        for (int i = 0; i < list.getCount(); i++) {
            // Items are matched by their string value, ignoring case, so "track info" also picks
            // "Track info".
            if (title.equalsIgnoreCase(String.valueOf(list.getItemAtPosition(i)))) {
                // A fresh item view is made from the adapter for the click, because
                // performItemClick needs a view for that position.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
                return;
            }
        }
        throw new IllegalArgumentException("no context menu item " + title);
    }

    Menu optionsMenu() {
        // find() returns null when no action menu is shown, and getMenu() then throws.
        ActionMenuView menuView = find(activity().getWindow().getDecorView(), ActionMenuView.class);
        return menuView.getMenu();
    }

    int id(String name) {
        // getIdentifier gives 0 for an unknown name, so view() then returns null instead of
        // throwing.
        return activity().getResources().getIdentifier(name, "id", activity().getPackageName());
    }

    View view(String name) {
        return activity().findViewById(id(name));
    }

    View row(int position) {
        RecyclerView recycler = (RecyclerView) view("recycler");
        // Only laid-out rows have a view, so a position that is off screen gives null.
        return recycler.getLayoutManager().findViewByPosition(position);
    }

    private static <T> T find(View view, Class<T> type) {
        // A depth-first search that returns the first shown view of the type, checking a view
        // before its children.
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void texts(View view, List<String> out) {
        // A hidden view hides its whole subtree, so nothing under it is collected.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            // The drawable's resource entry name stands for an icon in brackets; resId 0 means the
            // drawable was not made from a resource, and nothing is added.
            int resId = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            if (resId != 0) {
                out.add("[" + view.getResources().getResourceEntryName(resId) + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }

    /** What the screen shows: title, rows, controls, menu, dialog, newest toast, started intents. */
    String screen() {
        Audio262058 activity = activity();
        StringBuilder out = new StringBuilder();
        out.append("title: ").append(activity.getSupportActionBar().getTitle()).append('\n');
        RecyclerView recycler = (RecyclerView) view("recycler");
        // Rows come in child order, and each is labelled with its adapter position, so the labels
        // stay right after scrolling.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            List<String> row = new ArrayList<>();
            texts(recycler.getChildAt(i), row);
            out.append("row ").append(recycler.getChildAdapterPosition(recycler.getChildAt(i))).append(": ")
                    .append(String.join(" | ", row)).append('\n');
        }
        // The track line adds " (hidden)" when the current time is not VISIBLE, as before playback
        // starts.
        out.append("track: ").append(((TextView) view("track_title")).getText())
                .append("   time: ").append(((TextView) view("time_current")).getText())
                .append(view("time_current").getVisibility() == View.VISIBLE ? "" : " (hidden)")
                .append(" / ").append(((TextView) view("time_total")).getText()).append('\n');
        SeekBar seekBar = (SeekBar) view("seekbar");
        // Prints whichever of play and pause is shown; both names run together if both are shown.
        out.append("controls: ").append(view("play").isShown() ? "play" : "").append(view("pause").isShown() ? "pause" : "")
                .append(" shown   seek bar ").append(seekBar.isEnabled() ? "enabled" : "disabled")
                .append(" ").append(seekBar.getProgress()).append("/").append(seekBar.getMax()).append('\n');
        ActionMenuView menuView = find(activity.getWindow().getDecorView(), ActionMenuView.class);
        if (menuView != null) {
            Menu menu = menuView.getMenu();
            // The menu is prepared before it is read, so its titles reflect the current state; an
            // item with an action view is marked as spinning, and a checked submenu choice is
            // printed in brackets after its item.
            activity.onPrepareOptionsMenu(menu);
            out.append("menu:");
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                out.append(" ").append(item.getTitle());
                if (item.getActionView() != null) {
                    out.append(" (spinning)");
                }
                if (item.hasSubMenu()) {
                    for (int j = 0; j < item.getSubMenu().size(); j++) {
                        if (item.getSubMenu().getItem(j).isChecked()) {
                            out.append(" [").append(item.getSubMenu().getItem(j).getTitle()).append("]");
                        }
                    }
                }
            }
            out.append('\n');
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that was dismissed or cancelled stays the latest dialog, so only one that is
        // still showing is reported.
        if (dialog != null && dialog.isShowing()) {
            List<String> lines = new ArrayList<>();
            texts(dialog.getWindow().getDecorView(), lines);
            out.append("dialog: ").append(String.join(" | ", lines)).append('\n');
        }
        String toast = ShadowToast.getTextOfLatestToast();
        // A toast is printed only when its text differs from the one the previous call saw, so the
        // same text shown twice in a row is reported once.
        if (toast != null && !toast.equals(lastToast)) {
            out.append("toast: ").append(toast).append('\n');
        }
        lastToast = toast;
        Intent started;
        // getNextStartedActivity removes each intent it returns, so every started activity is
        // reported once: its action, a quoted EXTRA_TEXT if present, and its data URI.
        while ((started = shadowOf(host.app).getNextStartedActivity()) != null) {
            out.append("started: ").append(started.getAction());
            if (started.hasExtra(Intent.EXTRA_TEXT)) {
                out.append(" \"").append(started.getStringExtra(Intent.EXTRA_TEXT)).append('"');
            }
            if (started.getData() != null) {
                out.append(" ").append(started.getData());
            }
            out.append('\n');
        }
        return out.toString();
    }
}
