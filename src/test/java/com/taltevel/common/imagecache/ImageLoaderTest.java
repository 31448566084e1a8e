/*
 * Tests the image loader from ImageLoader.load through memory cache, disk cache and network, using
 * the stub server and views sized to a thumbnail. Each test gets a fresh ImageFetcher and cache
 * folder through start, which clears the process-wide singleton by reflection before calling
 * ImageLoader.init. The Result callback turns each outcome into a string such as "success Http",
 * and Await polls until it is set. The remaining tests cover config validation, cancelling, second
 * disk cache clearing, GIF frame playback, release of a collected view's image, and the memory
 * LRU's eviction and recycling of counted resources.
 */
package com.taltevel.common.imagecache;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.content.Context;

import com.evrovan.lightreader.Await;
import com.evrovan.stub.StubServer;
import com.taltevel.common.imagecache.gif.GifDecoder;
import com.taltevel.common.imagecache.gif.GifFrames;
import com.taltevel.common.imagecache.resource.CountingResource;
import com.taltevel.common.imagecache.resource.Resource;
import com.taltevel.common.imagecache.target.RecyclingImageView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode decodes real pixels, so the tests can compare sizes and pixel colours.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoaderTest {

    /**
     * Host the stub server serves images for; received(HOST) counts how many loads reached the
     * network.
     */
    private static final String HOST = "img04.images.example";
    private static final String COVER = "http://" + HOST + "/covers/";

    /**
     * Gives every test its own cache folders, so disk hits never leak from one test into another.
     */
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private Application mApp;

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    /** The config NovelLightApplication.initImageLoader builds, with a fresh folder for each test. */
    @Before
    public void init() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // No second disk cache by default; clearing the server's record makes each test's request
        // count start at zero.
        start(null);
        StubServer.start().clearReceived();
    }

    /**
     * The main cache gets a new temporary folder and a 100 * 1024 * 1024 = 104857600 byte limit;
     * secondPath may be null.
     */
    private void start(String secondPath) throws Exception {
        // ImageFetcher keeps its first instance for the whole process: each test starts its own
        Field instance = ImageFetcher.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ImageLoader.init(mApp, config(mTemp.newFolder().getPath(), secondPath, 100 * 1024 * 1024));
    }

    @Test
    public void initRejectsBadConfigs() {
        // An empty main path, a negative size, and a second path equal to the main path must each
        // make init throw IllegalArgumentException.
        ImageLoaderInitConfig[] bad = {config("", null, 1), config("/a", null, -1), config("/a", "/a", 1)};
        for (ImageLoaderInitConfig config : bad) {
            try {
                ImageLoader.init(mApp, config);
                fail("accepted " + config.getMainPath() + ", " + config.getSecondPath());
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void coversShowInTheirViewsAndComeFromTheCacheOffline() throws Exception {
        String thumb = "http://" + HOST + "/v2/thumb/resize/w/146/h/196?appid=YOUR_APP_ID&name=1002.jpg&from=vrv4piracy";
        String missing = COVER + "99.png";
        Drawable placeholder = new ColorDrawable(1);
        Drawable failure = new ColorDrawable(2);
        // Views are laid out at 146×196, so each load has a target size.
        RecyclingImageView[] views = {view(), view(), view()};
        Result[] results = {new Result(), new Result(), new Result()};
        ImageLoader.load(COVER + "1.png").fadeIn(true).into(views[0], results[0]);
        ImageLoader.load(thumb).into(views[1], results[1]);
        ImageLoader.load(missing).placeholder(placeholder).failureImage(failure).into(views[2], results[2]);
        // The placeholder is set while the load is still running, before any callback.
        assertSame(placeholder, views[2].getDrawable());
        for (Result result : results) {
            result.await();
        }
        assertEquals("success Http", results[0].toString());
        assertEquals("success Http", results[1].toString());
        assertEquals("error HttpFileNotFound", results[2].toString());
        Bitmap cover = shown(views[0]);
        Bitmap thumbnail = shown(views[1]);
        // The cover keeps its 60×80 pixel size even though the view is larger, while the thumbnail
        // comes back at the 146×196 its URL asks for.
        assertEquals(60, cover.getWidth());
        assertEquals(80, cover.getHeight());
        assertEquals(146, thumbnail.getWidth());
        assertEquals(196, thumbnail.getHeight());
        assertNotEquals(cover.getPixel(5, 5), thumbnail.getPixel(5, 5));
        assertSame(failure, views[2].getDrawable());
        // Both successful images are now on disk; the 404 image never gets a file.
        assertTrue(ImageLoader.existInDisk(COVER + "1.png", true));
        assertTrue(new File(ImageLoader.mapUrlToFilePath(thumb, true)).isFile());
        assertFalse(ImageLoader.existInDisk(missing, true));

        networkOff();
        RecyclingImageView again = view();
        Result fromCache = new Result();
        ImageLoader.load(COVER + "1.png").into(again, fromCache);
        // Offline, the same URL in a view of the same size hits memory at once, with no wait
        // needed before the assertion.
        assertEquals("success MemCache", fromCache.toString());
        assertEquals(cover.getPixel(5, 5), shown(again).getPixel(5, 5));
        assertEquals("success DiskCache", fetch(ImageLoader.load(thumb)).toString());
        // Three requests in all, for the two images and the missing one; nothing reached the
        // server while offline.
        assertEquals(3, StubServer.start().received(HOST).size());
    }

    @Test
    public void memoryComesBeforeDiskBeforeNetworkUntilTheCacheIsClosed() throws Exception {
        String url = COVER + "3.png";
        assertEquals("success Http", fetch(ImageLoader.load(url)).toString());
        assertEquals("success MemCache", fetch(ImageLoader.load(url)).toString());
        // another size is another memory entry, but the same file on disk
        assertEquals("success DiskCache", fetch(ImageLoader.load(url).size(30, 40)).toString());
        assertEquals(1, StubServer.start().received(HOST).size());

        ImageLoader.flushCache();
        ImageLoader.closeCache();
        // Closing happens in the background, so this polls until the fetcher has dropped its
        // cache; the next load must then go to the network again.
        Await.until("cache closed", () -> ImageFetcher.getInstance().getImageCache() == null);
        assertEquals("success Http", fetch(ImageLoader.load(url)).toString());
        assertEquals(2, StubServer.start().received(HOST).size());
    }

    @Test
    public void clearingTheCacheEmptiesTheSecondDiskCacheToo() throws Exception {
        // Restarts the loader with a second disk folder before loading into it.
        start(mTemp.newFolder("second").getPath());
        String url = COVER + "2.png";
        assertEquals("success Http", fetch(ImageLoader.load(url).secondDiskCache(true)).toString());
        assertTrue(ImageLoader.existInDisk(url, false));
        ImageFetcher.getInstance().clearCache();
        // Clearing is asynchronous, so this polls until the file is gone.
        Await.until("second disk cache cleared", () -> !ImageLoader.existInDisk(url, false));
    }

    @Test
    public void eachFailureHasItsErrorType() throws Exception {
        // An empty URL, a 404, bytes that do not decode, and a load made while offline each map to
        // their own ErrorType.
        assertEquals("error EmptyUrl", fetch(ImageLoader.load("")).toString());
        assertEquals("error HttpFileNotFound", fetch(ImageLoader.load(COVER + "0.png")).toString());
        assertEquals("error DecodeFailed", fetch(ImageLoader.load(COVER + "broken.png")).toString());
        networkOff();
        assertEquals("error NetNotConn", fetch(ImageLoader.load(COVER + "4.png")).toString());
    }

    @Test
    public void aCancelledRequestNeverReachesItsView() throws Exception {
        Drawable placeholder = new ColorDrawable(1);
        RecyclingImageView view = view();
        Result result = new Result();
        ImageLoader.load(COVER + "5.png").placeholder(placeholder).into(view, result);
        // Cancelling straight after into must end in onCancel and leave the placeholder in the
        // view.
        ImageLoader.cancel(view);
        result.await();
        assertEquals("cancel null", result.toString());
        assertSame(placeholder, view.getDrawable());
    }

    @Test
    public void theSameUrlLoadsAgainAfterACancel() throws Exception {
        RecyclingImageView view = view();
        Result cancelled = new Result();
        // paused, the cancelled task loads nothing, so the next load cannot come from memory
        ImageLoader.setPauseWork(true);
        ImageLoader.load(COVER + "7.png").into(view, cancelled);
        ImageLoader.cancel(view);
        ImageLoader.setPauseWork(false);
        cancelled.await();
        Result again = new Result();
        ImageLoader.load(COVER + "7.png").into(view, again);
        again.await();
        assertEquals("success Http", again.toString());
        assertEquals(60, shown(view).getWidth());
    }

    @Test
    public void aViewCollectedBeforeItsPostedReleaseStillLetsGoOfItsImage() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclingImageView view = new RecyclingImageView(activity);
        activity.setContentView(view);
        Result result = new Result();
        ImageLoader.load(COVER + "8.png").into(view, result);
        result.await();
        ImageCache cache = ImageFetcher.getInstance().getImageCache();
        // Fetched with the same key the view's load used, so this is the counted image the view
        // holds.
        CountingResource<?> image = cache.getResourceFromMemCache(
                CacheKeyFactory.createMemCacheKey(view, view.getRequestInfo()));
        WeakReference<RecyclingImageView> collected = new WeakReference<>(view);
        // the screen drops the view: its release is posted, and the view goes before it runs
        activity.setContentView(new View(activity));
        view = null;
        // Forces collection of the now unreferenced view, trying up to 100 times with a 10 ms
        // pause between tries.
        for (int i = 0; i < 100 && collected.get() != null; i++) {
            System.gc();
            Thread.sleep(10);
        }
        assertNull(collected.get());
        // Runs the posted release; after the cache is cleared the image must be recycled, so the
        // release was not lost with the view.
        shadowOf(Looper.getMainLooper()).idle();
        cache.clearCache();
        assertTrue(image.isRecycled());
    }

    @Test
    public void asGifPlaysEveryFrameInTurnInAnAttachedView() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclingImageView view = new RecyclingImageView(activity);
        activity.setContentView(view);
        Result result = new Result();
        // The view is attached to an activity so the GIF's frame updates posted on the main looper
        // run as the clock advances.
        ImageLoader.load(COVER + "6.gif").asGif().fadeIn(false).into(view, result);
        result.await();
        assertEquals("success Http", result.toString());
        // Decodes the cached file separately to get the frames and delays the view should play.
        GifFrames frames = new GifDecoder().readFrames(
                new FileInputStream(ImageLoader.mapUrlToFilePath(COVER + "6.gif", true)), true);
        assertEquals(4, frames.getFrameCount());
        Set<Integer> colours = new HashSet<>();
        // Frame delays are 100, 200, 300 and 400 ms; each pass checks that frame i is shown and
        // then advances the clock by its delay, so 1000 ms in all wraps back to frame 0.
        for (int i = 0; i < 4; i++) {
            assertEquals(100 * (i + 1), frames.getDelay(i));
            colours.add(frames.getFrame(i).getPixel(5, 5));
            assertEquals(60, shown(view).getWidth());
            assertEquals(frames.getFrame(i).getPixel(5, 5), shown(view).getPixel(5, 5));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(frames.getDelay(i)));
        }
        assertEquals(4, colours.size());
        assertEquals("back to the first frame", frames.getFrame(0).getPixel(5, 5), shown(view).getPixel(5, 5));
    }

    @Test
    public void aPictureThatIsNotAGifFailsWhenAskedForAsOne() throws Exception {
        // A PNG asked for as a GIF must fail to decode instead of falling back to a still bitmap.
        assertEquals("error DecodeFailed", fetch(ImageLoader.load(COVER + "6.png").asGif(true, true)).toString());
    }

    @Test
    public void memoryLruEvictsTheLeastRecentlyUsedBySizeAndRecyclesWhatNobodyHolds() {
        ImageCache.ImageCacheParams params = new ImageCache.ImageCacheParams();
        // The memory cache is 1% of the maximum heap; at 40% each, two resources fit (80%) and a
        // third (120%) forces an eviction.
        params.setMemCacheSizePercent(0.01f);
        ImageCache cache = ImageCache.getInstance(params);
        // each one takes 40% of the cache
        int size = (int) (Runtime.getRuntime().maxMemory() * 0.01f * 0.4f);
        CountingResource<?> a = counting(size);
        CountingResource<?> b = counting(size);
        CountingResource<?> c = counting(size);
        cache.addBitmapToMemCache("a", a);
        cache.addBitmapToMemCache("b", b);
        // Reading a moves it ahead of b, so b is now the least recently used entry.
        assertSame(a, cache.getResourceFromMemCache("a"));
        // b is held three times, as if by three views, when it is evicted below.
        b.acquire(3);
        // c evicts b, but b is not recycled while it is still held; the third release below brings
        // its count to zero and recycles it.
        cache.addBitmapToMemCache("c", c);
        assertNull(cache.getResourceFromMemCache("b"));
        assertSame(a, cache.getResourceFromMemCache("a"));
        assertSame(c, cache.getResourceFromMemCache("c"));
        assertFalse("a view still holds it", b.isRecycled());
        b.release(3);
        assertTrue(b.isRecycled());
        // a was read before c, so it is now the least recently used; d evicts it, and since
        // nothing holds it, it is recycled at once, while c stays.
        cache.addBitmapToMemCache("d", counting(size));
        assertTrue(a.isRecycled());
        assertFalse(c.isRecycled());
    }

    private static ImageLoaderInitConfig config(String mainPath, String secondPath, int mainMaxSize) {
        ImageLoaderInitConfig config = new ImageLoaderInitConfig();
        config.setMainPath(mainPath);
        config.setSecondPath(secondPath);
        config.setMainMaxSize(mainMaxSize);
        return config;
    }

    private RecyclingImageView view() {
        RecyclingImageView view = new RecyclingImageView(mApp);
        view.layout(0, 0, 146, 196);
        return view;
    }

    private void networkOff() {
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /**
     * Loads without a view and blocks until the callback reports the outcome.
     */
    private static Result fetch(ImageRequestCreator request) throws Exception {
        Result result = new Result();
        request.fetch(result);
        result.await();
        return result;
    }

    /** The bitmap a view shows (under a fade-in, its second layer). */
    private static Bitmap shown(RecyclingImageView view) {
        Drawable drawable = view.getDrawable();
        if (drawable instanceof TransitionDrawable) {
            drawable = ((TransitionDrawable) drawable).getDrawable(1);
        }
        return ((BitmapDrawable) drawable).getBitmap();
    }

    /**
     * A resource with no content and a fixed size; its recycle does nothing, so the tests read
     * recycling only through the CountingResource.
     */
    private static CountingResource<?> counting(final int size) {
        return new CountingResource<>(new Resource<Object>() {
            @Override
            public Object get() {
                return null;
            }

            @Override
            public int getSize() {
                return size;
            }

            @Override
            public void recycle() {
            }
        });
    }

    /**
     * Stores each outcome as a string for comparison; the field is volatile because callbacks may
     * write it from another thread while await polls.
     */
    private static class Result implements LoadResultCallback {
        private volatile String mOutcome;

        @Override
        public void onSuccess(String url, ImgSource imgSource) {
            mOutcome = "success " + imgSource;
        }

        @Override
        public void onError(String url, ErrorType errorType) {
            mOutcome = "error " + errorType;
        }

        @Override
        public void onCancel(String url) {
            mOutcome = "cancel null";
        }

        void await() throws Exception {
            Await.until("a load result", () -> mOutcome != null);
        }

        @Override
        public String toString() {
            return mOutcome;
        }
    }
}
