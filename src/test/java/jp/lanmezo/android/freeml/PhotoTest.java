/*
 * Exercises the shared photo screens end to end: uploading pictures into albums, browsing an album
 * as a grid and as a list, paging photo details, posting comments, saving to the gallery, and the
 * failure paths of photo requests and downloads. A fake MediaStore provider, registered under the
 * "media" authority, answers gallery picks from a static file path and records what a save
 * inserts. Before each test, setUp grants storage reading, registers the provider, clears its
 * record and signs in. Screens are launched from the intents the previous screen started, and
 * results are fed back with receiveResult. Server-backed steps are awaited by polling helpers that
 * lay out RecyclerViews and search the row text.
 */
package jp.lanmezo.android.freeml;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import jp.lanmezo.android.freeml.api.GetSharePhotoAlbumListRequest;
import jp.lanmezo.android.freeml.api.GetSharePhotoCommentListRequest;
import jp.lanmezo.android.freeml.api.GetSharePhotoDefaultRequest;
import jp.lanmezo.android.freeml.api.GetSharePhotoDetailsRequest;
import jp.lanmezo.android.freeml.api.GetSharePhotoListRequest;
import jp.lanmezo.android.freeml.api.PostPhotoCommentRequest;
import jp.lanmezo.android.freeml.common.api.volley.Response.Response;
import jp.lanmezo.android.freeml.constant.APIConstant;
import jp.lanmezo.android.freeml.util.BitmapResizeManager;
import jp.lanmezo.android.freeml.util.ImageManager;
import jp.lanmezo.android.freeml.util.ParamUtil;

import jp.lanmezo.android.freeml.vo.SharePhotoDetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest {

    /** The gallery as MediaStore answers: a picked image's file path in the DATA column. */
    public static class Gallery extends ContentProvider {
        /**
         * Static so that the test and the provider instance Robolectric creates share it. It must
         * be set before a pick or camera result is delivered, and setUp does not reset it.
         */
        static String path;
        /**
         * Values from the latest insert. setUp clears it so a save test sees only its own entry.
         */
        static ContentValues inserted;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Ignores the uri, projection and selection: every query returns one row whose DATA
            // column holds path, which is null if no test has set it.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.ImageColumns.DATA});
            cursor.addRow(new Object[] {path});
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted = values;
            // Records the values and answers with id 1 appended to the given uri.
            return ContentUris.withAppendedId(uri, 1);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(Gallery.class, "media");
        Gallery.inserted = null;
        TestSupport.hostChildActivities();
        // Each test starts signed in to the tennis club list. loadsThatFailCloseTheirProgress
        // signs in again to a different list.
        TestSupport.signIn("taro@example.com", "taro-pass", "tennis-club", "Tennis club");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start command draws: pictures are read from their files
    public void uploadIntoANewAlbumShowsInTheAlbumListAndGrid() throws Exception {
        // The nanoTime suffix gives each run a fresh album name, so the row searched for below can
        // only be this upload's album, even if earlier runs left albums behind.
        String album = "Cup " + System.nanoTime();
        Intent back = upload("Serve", album);
        assertEquals(MLTabActivity.class.getName(), back.getComponent().getClassName());
        // The upload screen hands over to the tab workspace. photoTab then checks that this
        // open_activity value selects tab 1.
        assertEquals(26, back.getIntExtra("open_activity", 0));

        SharePhotoActivityGroup group = photoTab(back);
        RecyclerView albums = group.getLocalActivityManager().getActivity("SharePhotoActivity").findViewById(R.id.recyclerView);
        // The album row shows its name followed by the photo count in full-width parentheses, here
        // 1 for the single upload.
        waitFor("the new album", albums, album + "（1）");
        row(albums, album + "（1）").performClick();

        GridViewActivity grid = (GridViewActivity) group.getLocalActivityManager().getActivity("GridViewActivity");
        RecyclerView cells = grid.findViewById(R.id.list);
        waitForCount("the uploaded photo", cells, 1);

        // the menu switches the album to its list view, in the group
        grid.onOptionsItemSelected(new RoboMenuItem(1));
        // The list view is hosted in the same group under its own id, so it is fetched from the
        // group's activity manager rather than from a started intent.
        Activity list = group.getLocalActivityManager().getActivity("SharePhotoListActivity");
        waitFor("the photo's row", (RecyclerView) list.findViewById(R.id.recyclerView), "Serve");

        // and back to thumbnails: the grid keeps its upload item
        list.onOptionsItemSelected(new RoboMenuItem(1));
        // A fresh menu is built on the grid activity the group now holds, and item 0 must be
        // present in it.
        Menu menu = new RoboMenu(list);
        group.getLocalActivityManager().getActivity("GridViewActivity").onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(0));
    }

    @Test
    public void detailPagesToTheNextPhoto() throws Exception {
        // With no new album, upload picks chooser row 0, and the intent handed back carries album
        // id 1.
        Intent back = upload("Rally", null);
        assertEquals("1", back.getStringExtra("mlc_album_id"));

        // after an upload to an album the photo tab opens that album's grid
        SharePhotoActivityGroup group = photoTab(back);
        GridViewActivity grid = (GridViewActivity) group.getLocalActivityManager().getActivity("GridViewActivity");
        RecyclerView cells = grid.findViewById(R.id.list);
        // At least two photos are needed, so the newest one, shown first, has a following photo to
        // page to.
        waitForCount("the album's photos", cells, 2);
        // Rows exist as children only after a measure and layout pass.
        layOut(cells);
        cells.getChildAt(0).performClick();

        final SharePhotoDetailsActivity detail = TestSupport.launch(SharePhotoDetailsActivity.class, TestSupport.nextStarted(grid));
        waitForText("the newest photo", detail, "Rally");
        // Keeps the bitmap shown before paging, to detect when the next photo replaces it.
        Bitmap shown = detail.bmp;
        detail.findViewById(R.id.fwBtn).performClick();
        // until the next one is decoded, the screen's picture is not recycled while it may be drawn
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Runs main-looper tasks one at a time, for up to 40 seconds, until the field changes.
        // This lets the view be checked in the window between the click and the next decode. When
        // the looper is idle it sleeps 5 ms so background loading can post work. The loop itself
        // asserts nothing on timeout.
        long end = System.currentTimeMillis() + 40000;
        while (detail.bmp == shown && System.currentTimeMillis() < end) {
            if (main.isIdle()) {
                Thread.sleep(5);
            } else {
                main.runOneTask();
            }
        }
        Drawable drawn = ((ImageView) ((ViewGroup) detail.findViewById(R.id.linearLayout1)).getChildAt(0)).getDrawable();
        // a view that has let go of its picture holds a drawable without a bitmap
        Bitmap held = drawn == null ? null : ((BitmapDrawable) drawn).getBitmap();
        // Either the view holds no bitmap, or the one it holds is still usable.
        assertTrue(held == null || !held.isRecycled());
        TestSupport.waitUntil("the next photo", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String name = text(detail, R.id.photoName);
                // Done once the name is neither the previous photo's nor empty.
                return !name.equals("Rally") && name.length() > 0;
            }
        });
    }

    @Test
    public void aPostedCommentShowsAndTheCountComesBack() {
        SharePhotoDetailsActivity detail = openMatchDay();
        detail.findViewById(R.id.comment_button).performClick();
        // The started intent is kept so the comment screen's result can be routed back to the
        // detail screen later.
        Intent open = TestSupport.nextStarted(detail);
        final SharePhotoDetailsCommentActivity comments = TestSupport.launch(SharePhotoDetailsCommentActivity.class, open);
        final RecyclerView list = comments.findViewById(R.id.list);
        waitForCount("the comments", list, 1);
        // The count is taken after the server's comments arrive, so the new total is compared with
        // the real starting number: 3 before means 4 expected.
        final int before = list.getAdapter().getItemCount();

        // A unique body lets the row search find this comment among comments left by earlier runs.
        String body = "Good game " + System.nanoTime();
        ((EditText) comments.findViewById(R.id.editText1)).setText(body);
        comments.findViewById(R.id.button2).performClick();
        // The comment screen's result carries the updated count under comment_count. The poll ends
        // once it equals before + 1.
        TestSupport.waitUntil("the new count", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent result = shadowOf(comments).getResultIntent();
                return result != null && result.getIntExtra("comment_count", 0) == before + 1;
            }
        });
        waitFor("the new comment", list, body);

        comments.finish();
        // Delivers the comment screen's result to the detail screen as the system would, which
        // updates the badge.
        shadowOf(detail).receiveResult(open, shadowOf(comments).getResultCode(), shadowOf(comments).getResultIntent());
        assertEquals(String.valueOf(before + 1), text(detail, R.id.comment_badge));
    }

    @Test
    public void theDetailRowShowsThePhotosDateAndDescription() {
        SharePhotoDetailsActivity detail = openMatchDay();
        // Reads the detail screen's private adapter field and builds row 0 without a parent, to
        // check the text bound into it.
        ArrayAdapter<SharePhotoDetail> adapter = ReflectionHelpers.getField(detail, "adapter");
        SharePhotoDetail photo = adapter.getItem(0);
        View row = adapter.getView(0, null, null);
        // A non-empty insert time makes the date comparison below check real text.
        assertTrue(photo.getInsert_time().length() > 0);
        assertEquals(photo.getInsert_time(), ((TextView) row.findViewById(R.id.date)).getText().toString());
        assertEquals("Finals", ((TextView) row.findViewById(R.id.desc)).getText().toString());
    }

    @Test
    public void aPhotoSavesToTheGallery() {
        SharePhotoDetailsActivity detail = openMatchDay();
        // Clicking the Menu.FIRST item starts the save screen for the open photo. That screen is
        // launched from the started intent.
        shadowOf(detail).clickMenuItem(Menu.FIRST);
        final SavePhotoActivity save = TestSupport.launch(SavePhotoActivity.class, TestSupport.nextStarted(detail));
        TestSupport.waitUntil("the save", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return save.isFinishing();
            }
        });
        // The save screen finishes itself with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(save).getResultCode());
        // the gallery entry points at the saved file
        File saved = new File(Gallery.inserted.getAsString(MediaStore.Images.ImageColumns.DATA));
        // The file is named after the photo's title, sits in a freeml folder and must hold bytes.
        assertTrue(saved.getPath(), saved.getPath().endsWith("/freeml/Match day.jpg") && saved.length() > 0);
    }

    @Test
    public void uploadNeedsATitleAndAFileUnderTheLimit() throws Exception {
        // Sending with no title is refused with a toast before the file size is considered.
        ImageUploadActivity up = openUpload(image("small.jpg", 0));
        up.findViewById(R.id.send).performClick();
        assertEquals(app.getString(R.string.image_uploader_title_error), ShadowToast.getTextOfLatestToast());

        ((EditText) up.findViewById(R.id.image_title)).setText("Panorama");
        // button1 reopens the gallery. pick asserts that the started intent is a pick, then
        // answers it with the padded picture.
        up.findViewById(R.id.button1).performClick();
        // At 3,000,000 bytes the file is over the screen's size limit, as the error toast shows.
        pick(up, image("big.jpg", 3000000));
        up.findViewById(R.id.send).performClick();
        assertEquals(app.getString(R.string.image_uploader_filesize_error), ShadowToast.getTextOfLatestToast());
        // Neither refusal starts another screen.
        assertNull(shadowOf(up).getNextStartedActivity());
    }

    @Test
    public void photoAnswersOfAnotherShapeAreFailures() throws Exception {
        JsonArray detail;
        // Fetches a real detail answer for photo 1, so the parser sees the server's actual shape.
        // The ak value comes from the signed-in parameters.
        try (InputStream in = new URL(APIConstant.BASE_URL + "mlcphotodetail.njson?ak=" + ParamUtil.getParams().getAk()
                + "&local_part=tennis-club&photo_id=1").openStream()) {
            detail = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonArray();
        }
        // contents is a live part of detail, so each change below shows up in the next
        // detail.toString().
        JsonObject contents = detail.get(0).getAsJsonObject().getAsJsonObject("contents");
        List<Boolean> results = new ArrayList<>();
        GetSharePhotoDetailsRequest details = new GetSharePhotoDetailsRequest("1");
        details.setGetSharePhotoDetailsRequestOnResult((success, list) -> results.add(success));
        // Each onSuccess is expected to call its listener before returning, so results fills in
        // call order.
        details.onSuccess(null, new Response<>(detail.toString()));
        contents.add("description", JsonNull.INSTANCE); // a photo without a description
        details.onSuccess(null, new Response<>(detail.toString()));
        // The description is restored before next_image is cleared, so the third answer differs
        // from the first only in that field.
        contents.addProperty("description", "");
        contents.add("next_image", JsonNull.INSTANCE); // the last photo of its album
        details.onSuccess(null, new Response<>(detail.toString()));

        GetSharePhotoDefaultRequest albums = new GetSharePhotoDefaultRequest(1);
        albums.setGetSharePhotoDefaultRequestOnResult((success, data) -> results.add(success));
        // The five answers that follow are JSON of another shape: an error object, three arrays
        // whose single member is null, and an object holding only a title.
        albums.onSuccess(null, new Response<>("{\"error\":\"Forbidden\"}"));
        GetSharePhotoAlbumListRequest names = new GetSharePhotoAlbumListRequest();
        names.setGetSharePhotoAlbumListRequestOnResult((success, list) -> results.add(success));
        names.onSuccess(null, new Response<>("[{\"album\":null}]"));
        GetSharePhotoListRequest photos = new GetSharePhotoListRequest("1", "1");
        photos.setGetSharePhotoListRequestOnResult((success, list) -> results.add(success));
        photos.onSuccess(null, new Response<>("[{\"photo\":null}]"));
        GetSharePhotoCommentListRequest comments = new GetSharePhotoCommentListRequest("1");
        comments.setGetSharePhotoCommentListOnResult((success, list) -> results.add(success));
        comments.onSuccess(null, new Response<>("[{\"user_comments\":null}]"));
        PostPhotoCommentRequest comment = new PostPhotoCommentRequest("1", "Nice!");
        comment.setPostPhotoCommentRequestOnResult((success, message) -> results.add(success));
        comment.onSuccess(null, new Response<>("{\"title\":\"Commented.\"}"));
        // The order matches the calls: the untouched detail succeeds, while the two edited details
        // and the five other answers report failure.
        assertEquals(List.of(true, false, false, false, false, false, false, false), results);
    }

    @Test
    public void aDownloadCutOffMidwayLeavesNoFileToReuse() throws Exception {
        // Two connections are served, one for each download below, and both are cut off after the
        // first chunk.
        String url = cutOffServer(2) + "cut.jpg";
        String cache = app.getCacheDir().getPath();
        ImageManager.saveCacheFilePhotoDetail(url, cache);
        // Neither the cache path nor the saved path may keep a partial file that a later load
        // could reuse.
        assertFalse(new File(ImageManager.getSaveCacheFilePathPhotoDetail(url, cache)).exists());
        ImageManager.saveFilePhotoDetail(url);
        assertFalse(new File(ImageManager.getSaveFilePathPhotoDetail(url)).exists());
    }

    @Test
    public void aPortraitPictureWithinTheLimitsKeepsItsSize() throws Exception {
        // At 300×600 the picture fits the resizer's 640 and 480 limits, so resize returns the same
        // instance rather than a copy.
        Bitmap portrait = Bitmap.createBitmap(300, 600, Bitmap.Config.ARGB_8888);
        BitmapResizeManager resizer = new BitmapResizeManager(640, 480);
        assertSame(portrait, resizer.resize(portrait));
        // a large picture after it is still made smaller
        assertEquals(640, resizer.resize(Bitmap.createBitmap(900, 1800, Bitmap.Config.ARGB_8888)).getHeight());
    }

    /** Answers count requests with the first bytes of a picture, then drops each connection. */
    private static String cutOffServer(final int count) throws Exception {
        // Port 0 binds any free port on loopback. The thread closes the socket after serving count
        // clients.
        final ServerSocket server = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        new Thread() {
            @Override
            public void run() {
                try (ServerSocket s = server) {
                    for (int i = 0; i < count; i++) {
                        try (Socket client = s.accept()) {
                            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
                            // Reads and discards the request headers, up to the blank line that
                            // ends them.
                            while (!in.readLine().isEmpty()) { }
                            // Declares a chunked body and sends one 4-byte chunk without the final
                            // zero-length chunk. Closing the socket then ends the body early.
                            client.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: image/jpeg\r\n"
                                    + "Transfer-Encoding: chunked\r\n\r\n4\r\n\u00ff\u00d8\u00ff\u00e0\r\n").getBytes("ISO-8859-1"));
                        }
                    }
                } catch (Exception e) {
                    // An error stops the serving loop and is printed, not rethrown to the test.
                    e.printStackTrace();
                }
            }
        }.start();
        // The URL is built from the bound port. The tests append a file name to it.
        return "http://127.0.0.1:" + server.getLocalPort() + "/";
    }

    @Test
    public void theCameraButtonAsksForItsPermissionsAndItsPictureOutlivesARecreation() throws Exception {
        Intent intent = new Intent(app, ImageUploadActivity.class).putExtra("albumTitle", "")
                .putExtra("mlc_album_id", "").putExtra("ml_admin", true);
        // Built through a controller rather than TestSupport.launch, so the same screen can be
        // recreated later.
        ActivityController<ImageUploadActivity> controller = Robolectric.buildActivity(ImageUploadActivity.class, intent).setup();
        ImageUploadActivity up = controller.get();
        // without the camera's permissions the button asks for them, and starts no camera
        up.findViewById(R.id.button2).performClick();
        // No camera may start: either nothing was started, or the started intent is not a capture.
        Intent next = shadowOf(up).getNextStartedActivity();
        assertTrue(next == null || !MediaStore.ACTION_IMAGE_CAPTURE.equals(next.getAction()));
        assertNotNull(shadowOf(up).getLastRequestedPermission());
        assertTrue(Arrays.asList(shadowOf(up).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.CAMERA));
        // the answer grants the camera but refuses storage: still no camera
        up.onRequestPermissionsResult(102, new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // A partial grant, with the camera granted and storage denied, still starts nothing.
        assertNull(shadowOf(up).getNextStartedActivity());

        // With both permissions granted, the button goes straight to the capture intent.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        up.findViewById(R.id.button2).performClick();
        Intent capture = TestSupport.nextStarted(up);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // the screen is recreated while the camera app is open; the picture taken is kept, not retaken
        up = controller.recreate().get();
        // The gallery provider is pointed at a real picture before the result reaches the new
        // instance.
        Gallery.path = image("Snap.jpg", 0).getPath();
        // The result carries no data intent.
        shadowOf(up).receiveResult(capture, Activity.RESULT_OK, null);
        // Nothing new is started, and send becomes clickable.
        assertNull(shadowOf(up).getNextStartedActivity());
        assertTrue(up.findViewById(R.id.send).isClickable());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the picture is decoded from its file, as on a device
    public void aPhotoWhosePictureDoesNotDecodeStillShowsItsPage() throws Exception {
        File torn = new File(app.getCacheDir(), "Torn.jpg");
        // Text bytes under a .jpg name give a file that cannot be decoded as a picture.
        Files.write(torn.toPath(), "not a picture".getBytes(StandardCharsets.UTF_8));
        SharePhotoActivityGroup group = photoTab(upload(torn, "Torn", null));
        GridViewActivity grid = (GridViewActivity) group.getLocalActivityManager().getActivity("GridViewActivity");
        RecyclerView cells = grid.findViewById(R.id.list);
        waitForCount("the album's photos", cells, 1);
        layOut(cells);
        cells.getChildAt(0).performClick();
        // The detail page still shows the photo's name.
        waitForText("the torn photo", TestSupport.launch(SharePhotoDetailsActivity.class, TestSupport.nextStarted(grid)), "Torn");
    }

    @Test
    public void loadsThatFailCloseTheirProgress() throws Exception {
        // a list the server no longer has: its requests fail
        TestSupport.signIn("taro@example.com", "taro-pass", "closed-club", "Closed club");
        TestSupport.launch(DialogListForSelectAlbumActivity.class, new Intent(app, DialogListForSelectAlbumActivity.class));
        // waitClosed takes the latest dialog at the moment it is called, so it must follow each
        // launch at once to catch that screen's progress dialog.
        waitClosed("the album list's progress");
        TestSupport.launch(SharePhotoDetailsCommentActivity.class, new Intent(app, SharePhotoDetailsCommentActivity.class)
                .putExtra("photoID", "1").putExtra("inserttime", "2015-06-01"));
        waitClosed("the comments' progress");

        // Opens the photo tab straight into album 1's grid, with the same extras an upload hands
        // over.
        SharePhotoActivityGroup group = photoTab(new Intent(app, MLTabActivity.class).putExtra("open_activity", 26)
                .putExtra("mlc_album_id", "1").putExtra("albumTitle", "Default album"));
        // Waits on the tab host for its failed-load page.
        TestSupport.waitForPage(group.getParent(), "the grid's failed page");
        // Item 1 switches to the list view, whose load fails as well.
        group.getLocalActivityManager().getActivity("GridViewActivity").onOptionsItemSelected(new RoboMenuItem(1));
        TestSupport.waitForPage(group.getParent(), "the list view's failed page");
    }

    /** Opens the workspace as the intent says and starts its photo tab as the tab host does. */
    private static SharePhotoActivityGroup photoTab(Intent intent) {
        // The intent must select tab 1. Starting "tab1" then yields the photo group.
        MLTabActivity tab = TestSupport.launch(MLTabActivity.class, intent);
        assertEquals(1, tab.getTabHost().getCurrentTab());
        return (SharePhotoActivityGroup) TestSupport.startTab(tab, "tab1");
    }

    /** Uploads a picture into the first album, or into a new one when newAlbum is given; returns where it goes next. */
    private Intent upload(String title, String newAlbum) throws Exception {
        // The picture is a 64×48 JPEG named after the title, with no padding.
        return upload(image(title + ".jpg", 0), title, newAlbum);
    }

    private Intent upload(File picture, String title, String newAlbum) {
        ImageUploadActivity up = openUpload(picture);
        // button4 opens the album chooser. Its started intent is launched here and answered with
        // the chosen row.
        up.findViewById(R.id.button4).performClick();
        Intent choose = TestSupport.nextStarted(up);
        final DialogListForSelectAlbumActivity dialog = TestSupport.launch(DialogListForSelectAlbumActivity.class, choose);
        final ListView albums = dialog.findViewById(R.id.celllist);
        // Rows exist only once the album list has arrived and the adapter is set.
        TestSupport.waitUntil("the albums to pick from", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return albums.getAdapter() != null;
            }
        });
        // Row 0 is the first album. The last row is used for a new album, whose title is typed
        // after the chooser returns.
        albums.performItemClick(null, newAlbum == null ? 0 : albums.getCount() - 1, 0);
        // Feeds the chooser's result to the upload screen as if the chooser had returned.
        shadowOf(up).receiveResult(choose, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        if (newAlbum != null) {
            ((EditText) up.findViewById(R.id.titleEditForAlbum)).setText(newAlbum);
        }
        ((EditText) up.findViewById(R.id.image_title)).setText(title);
        up.findViewById(R.id.send).performClick();
        // Send starts the next screen, and callers check and launch its intent.
        return TestSupport.nextStarted(up);
    }

    /** Opens the upload screen as the header button does and picks a picture in the gallery. */
    private ImageUploadActivity openUpload(File picture) {
        // The extras match the header button's: no album preselected, and ml_admin true.
        Intent intent = new Intent(app, ImageUploadActivity.class).putExtra("albumTitle", "")
                .putExtra("mlc_album_id", "").putExtra("ml_admin", true);
        ImageUploadActivity up = TestSupport.launch(ImageUploadActivity.class, intent);
        // The screen opens with a source chooser. Item 1 leads to the gallery pick, as pick
        // asserts.
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(chooser).clickOnItem(1);
        pick(up, picture);
        return up;
    }

    private void pick(ImageUploadActivity up, File picture) {
        // The gallery intent must be the next started activity, so pick must follow a click that
        // starts it.
        Intent gallery = TestSupport.nextStarted(up);
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // Gallery.path is set before delivery, since the provider's query answers with whatever
        // path holds.
        Gallery.path = picture.getPath();
        // The data uri falls under the registered media authority, so it resolves to Gallery.
        shadowOf(up).receiveResult(gallery, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/internal/images/media/1")));
    }

    private SharePhotoDetailsActivity openMatchDay() {
        // Opens photo 1 of album 1 with a comment count of 1.
        Intent intent = new Intent(app, SharePhotoDetailsActivity.class).putExtra("photoid", "1")
                .putExtra("mlc_album_id", "1").putExtra("albumTitle", "Default album")
                .putExtra("nick", "Taro Yamada").putExtra("commentCount", "1");
        SharePhotoDetailsActivity detail = TestSupport.launch(SharePhotoDetailsActivity.class, intent);
        // Returns only after the photo's name has loaded.
        waitForText("the photo", detail, "Match day");
        return detail;
    }

    /** A real small JPEG, padded with zeros up to size bytes when size is given. */
    private File image(String name, int size) throws Exception {
        File file = new File(app.getCacheDir(), name);
        // ImageIO writes a valid 64×48 RGB JPEG. setLength then grows the file to size bytes, such
        // as 3,000,000, leaving the JPEG at its start. A size below the JPEG's length would cut
        // the file short.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
        if (size > 0) {
            try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                out.setLength(size);
            }
        }
        return file;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void waitForText(String what, final Activity activity, final String text) {
        TestSupport.waitUntil(what, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Checks the photoName view of whichever activity is given.
                return text(activity, R.id.photoName).equals(text);
            }
        });
    }

    /** Waits until the dialog shown last (a screen's progress) is closed. */
    private static void waitClosed(String what) {
        // The dialog is captured once, when the method is called. A dialog shown later is not
        // watched.
        final Dialog dialog = ShadowDialog.getLatestDialog();
        TestSupport.waitUntil(what, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !dialog.isShowing();
            }
        });
    }

    private static void waitForCount(String what, final RecyclerView list, final int count) {
        TestSupport.waitUntil(what, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Using >= lets albums that still hold photos from earlier runs pass.
                return list.getAdapter().getItemCount() >= count;
            }
        });
    }

    private static void waitFor(String what, final RecyclerView list, final String text) {
        TestSupport.waitUntil(what, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return find(list, text) != null;
            }
        });
    }

    private static void layOut(RecyclerView list) {
        // An exact 480×4000 pass makes the RecyclerView create and position child views. Rows
        // below 4000 pixels are not children and cannot be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
    }

    private static View find(RecyclerView list, String text) {
        // Lays out before each scan, so rows that arrived since the last poll are attached.
        layOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.title);
            TextView body = row.findViewById(R.id.body);
            // Every row is expected to have a title view. The body view is optional and is checked
            // only when present.
            if (title.getText().toString().contains(text) || body != null && body.getText().toString().contains(text)) {
                return row;
            }
        }
        // Returned when no laid-out row matches.
        return null;
    }

    private static View row(RecyclerView list, String text) {
        View row = find(list, text);
        // Fails with the searched text as the message when no row matches.
        assertNotNull(text, row);
        return row;
    }
}
