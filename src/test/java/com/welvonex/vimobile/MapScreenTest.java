/*
 * Drives the map screen end to end under Robolectric. A map row is clicked in the main screen's
 * map list, the started intent is opened as a MapActivity, and the tests read the image and
 * markers straight from its layout. The helpers rely on that layout's fixed shape: the content
 * view's first child is a ViewGroup whose child 0 is the map image and whose later children are
 * the markers and their labels. Tests use the server and helpers inherited from StandInTest, stop
 * it or change its data mid-test, and check that the image and the label choice survive reopening.
 */
package com.welvonex.vimobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapScreenTest extends StandInTest {
    /** Clicks a map in the main screen's map list and returns the started intent. */
    static Intent clickMap(Activity_Main main, int index) throws Exception {
        ListView maps = MainScreenTest.showDirectory(main, DirectoryFragment.DIRECTORY_TYPE_MAPS);
        // The item ID is taken from the adapter, so the listener receives the same position and ID
        // pair a real tap would produce.
        maps.performItemClick(null, index, maps.getAdapter().getItemId(index));
        return AppDriver.waitForStart(main, 5000);
    }

    /** Opens a MapActivity and waits until its LoadMapTask has shown the image. */
    static MapActivity openMap(Intent intent) throws Exception {
        final MapActivity map = AppDriver.open(intent);
        // Polls for up to 10 seconds; a null drawable means the image has not been loaded yet.
        AppDriver.waitUntil(() -> image(map).getDrawable() != null, 10000);
        return map;
    }

    static ViewGroup layout(MapActivity map) {
        return (ViewGroup) ((ViewGroup) map.findViewById(android.R.id.content)).getChildAt(0);
    }

    static ImageView image(MapActivity map) {
        return (ImageView) layout(map).getChildAt(0);
    }

    /** The views after the map image of the given class, in the order they were added. */
    static <T extends View> List<T> views(MapActivity map, Class<T> cls) {
        List<T> list = new ArrayList<T>();
        // Starts at 1 to skip the map image; layout(map) is looked up on every pass, so the list
        // holds the children present at the time of the call.
        for (int i = 1; i < layout(map).getChildCount(); i++)
            if (cls.isInstance(layout(map).getChildAt(i)))
                list.add(cls.cast(layout(map).getChildAt(i)));
        return list;
    }

    @Test
    public void mapFromListShowsItsImageAndMarkers() throws Exception {
        Activity_Main main = AppDriver.launch();
        Intent intent = clickMap(main, 0);
        // The first map row must carry ID 11, and the reopen at the end reuses this same intent.
        assertEquals(11, intent.getIntExtra("ENTERPRISE_ID", -1));
        MapActivity map = openMap(intent);
        Bitmap bitmap = ((BitmapDrawable) image(map).getDrawable()).getBitmap();
        // Size and one sampled pixel are joined into a single string, so a failure shows all three
        // values at once.
        assertEquals("640x480 FFE8E0C8", bitmap.getWidth() + "x" + bitmap.getHeight() + " " + Integer.toHexString(bitmap.getPixel(30, 20)).toUpperCase());
        StringBuilder places = new StringBuilder();
        for (ImageView marker : views(map, ImageView.class)) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) marker.getLayoutParams();
            places.append(lp.leftMargin).append(',').append(lp.topMargin).append(' ');
        }
        // each item's iX, iY (thousandths of the 640x480 image), less half the 32-pixel icon
        assertEquals("112,128 432,128 304,368 48,320 ", places.toString());

        // the image is kept: without the server the map still shows it
        mServer.stop();
        bitmap = ((BitmapDrawable) image(openMap(intent)).getDrawable()).getBitmap();
        assertEquals("640x480", bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    @Test
    public void mapLargerThanTheBoundsIsScaledToFit() throws Exception {
        // The maps.tsv row is changed to 4096x300, and a real 4096x300 PNG is written under the
        // same name in the returned folder, so the declared and actual sizes agree.
        File dir = serveChanged("maps.tsv", "640\t480\t1\tmap11.png", "4096\t300\t1\tmap11.png");
        ImageIO.write(new BufferedImage(4096, 300, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "map11.png"));
        Bitmap bitmap = ((BitmapDrawable) image(openMap(clickMap(AppDriver.launch(), 0))).getDrawable()).getBitmap();
        // The expected 2048x150 halves both sides, keeping the 4096:300 ratio while narrowing the
        // width.
        assertEquals("2048x150", bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    @Test
    public void labelsToggleAndTheChoiceIsKept() throws Exception {
        Intent intent = clickMap(AppDriver.launch(), 0);
        MapActivity map = openMap(intent);
        assertEquals(View.VISIBLE, views(map, TextView.class).get(0).getVisibility());
        // Toggling goes through the options menu, and the loop after it checks every label, not
        // only the first.
        shadowOf(map).clickMenuItem(R.id.toggle_labels);
        for (TextView label : views(map, TextView.class))
            assertEquals(View.INVISIBLE, label.getVisibility());
        // Reopening the same intent builds a new activity, so labels that are still hidden there
        // show the choice outlived the first screen.
        for (TextView label : views(openMap(intent), TextView.class))
            assertEquals(View.INVISIBLE, label.getVisibility());
    }

    @Test
    public void markersOpenTheLinkedMapTheCameraAndTheDoorsCamera() throws Exception {
        MapActivity map = openMap(clickMap(AppDriver.launch(), 0));
        List<ImageView> markers = views(map, ImageView.class);

        // Marker indices follow the order the views were added, the same order as the positions
        // asserted in the first test: 2 links to map 12, 1 opens camera 3, and 3 opens camera 1
        // with door 21.
        markers.get(2).performClick();
        Intent linked = shadowOf(map).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), linked.getComponent().getClassName());
        assertEquals(12, linked.getIntExtra("ENTERPRISE_ID", -1));

        markers.get(1).performClick();
        Intent camera = shadowOf(map).getNextStartedActivity();
        assertEquals("com.welvonex.vimobile.FullscreenCameraActivity", camera.getComponent().getClassName());
        assertEquals(3, camera.getIntExtra("ENTERPRISE_ID", -1));

        markers.get(3).performClick();
        Intent door = shadowOf(map).getNextStartedActivity();
        assertEquals("com.welvonex.vimobile.FullscreenCameraActivity", door.getComponent().getClassName());
        assertEquals(1, door.getIntExtra("ENTERPRISE_ID", -1));
        assertEquals(21, door.getIntExtra("DOOR_ID", -1));

        // the app started again without the door: its marker on the map drawn before opens nothing
        serveChanged("doors.tsv", "21\tFront door\t1\t1\tA1\n", "");
        AppDriver.launch();
        markers.get(3).performClick();
        assertNull(shadowOf(map).getNextStartedActivity());
    }
}
