/*
 * Tests FontProvider, which asks a content provider named in a FontRequest for fonts, checks the
 * provider package's signature against the request's certificates, and builds a Typeface.
 * installProvider() registers a package that holds FontsProvider under AUTHORITY and is signed
 * with CERT, then empties FontLoader.cache so no test sees another's font. getFont() reports to
 * callback, which appends either a Typeface or an int error code to results. awaitResult() polls
 * the main looper until an entry arrives, then removes it.
 */
package fonts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.core.provider.FontRequest;

import fontprovider.FontsProvider;

import graphics.TypefaceCreator;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FontProviderTest {
    private static final String AUTHORITY = "com.example.fonts";
    private static final String PACKAGE = "com.example.fontprovider";
    /**
     * Certificate bytes that the installed package is signed with and that matching requests list.
     */
    private static final byte[] CERT = {0x30, 0x12, 0x7f, 0x01};

    private final Context context = RuntimeEnvironment.getApplication();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Shared by the callback and awaitResult(). Entries are Typeface or Integer and are removed in
     * arrival order.
     */
    private final List<Object> results = new ArrayList<>();
    private final FontProvider.FontCallback callback = new FontProvider.FontCallback() {
        @Override public void onFontRetrieved(Typeface typeface) { results.add(typeface); }
        @Override public void onError(int reason) { results.add(reason); }
    };

    /** The provider app as installed on a phone: its package, signature and provider. */
    @Before
    public void installProvider() {
        ProviderInfo provider = new ProviderInfo();
        provider.authority = AUTHORITY;
        provider.packageName = PACKAGE;
        provider.name = FontsProvider.class.getName();
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.providers = new ProviderInfo[] { provider };
        info.signatures = new Signature[] { new Signature(CERT) };
        shadowOf(context.getPackageManager()).installPackage(info);
        Robolectric.setupContentProvider(FontsProvider.class, AUTHORITY);
        // Clears the static cache, because a font loaded by one test would otherwise answer the
        // next test's request.
        FontLoader.cache.evictAll();
    }

    private static FontRequest request(String authority, String query, byte[] cert) {
        // One certificate set holding one certificate. The package is always PACKAGE, so only
        // authority, query and cert vary.
        return new FontRequest(authority, PACKAGE, query, List.of(List.of(cert)));
    }

    private Object awaitResult() throws InterruptedException {
        // Waits at most about 5 s, in 500 rounds of a 10 ms sleep plus a main-looper drain, so
        // work posted from other threads can reach the handler. If nothing arrives, remove(0)
        // throws IndexOutOfBoundsException.
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return results.remove(0);
    }

    @Test
    public void asyncFontArrivesOnTheHandlerThenComesFromTheCache() throws Exception {
        FontRequest request = request(AUTHORITY, "name=DejaVu Sans", CERT);
        // A non-blocking call returns null at once and later delivers the typeface to the callback
        // through main.
        assertNull(FontProvider.getFont(context, request, Typeface.NORMAL, false, 0, main, callback));
        Typeface loaded = (Typeface) awaitResult();
        assertNotNull(loaded);

        // A blocking fetch with a timeout answers from the cache, still through the handler too.
        assertSame(loaded, FontProvider.getFont(context, request, Typeface.NORMAL, true, 1000, main, callback));
        // The cached typeface is the same object, both returned and posted to the callback.
        assertSame(loaded, awaitResult());
    }

    @Test
    public void blockingFetchWithTimeoutLoadsOnTheExecutor() throws Exception {
        // Blocking with a 5000 ms timeout returns the typeface directly and also reports it to the
        // callback.
        Typeface typeface = FontProvider.getFont(context, request(AUTHORITY, "name=DejaVu Sans", CERT),
                Typeface.BOLD, true, 5000, main, callback);
        assertNotNull(typeface);
        assertSame(typeface, awaitResult());
    }

    @Test
    public void failuresComeBackAsCodes() throws Exception {
        // In each blocking call with timeout -1, a failure returns null and the callback gets the
        // code. Positive codes follow provider-side failures, and negative ones follow the
        // certificate and provider-lookup failures.
        int[] expected = {1, 3, -2, -1};
        FontRequest[] requests = {
                request(AUTHORITY, "name=Comic Sans", CERT),          // font not found
                request(AUTHORITY, "DejaVu Sans", CERT),              // malformed query
                request(AUTHORITY, "name=DejaVu Sans", new byte[] {1}), // wrong certificate
                request("com.example.none", "name=DejaVu Sans", CERT),  // no such provider
        };
        for (int i = 0; i < requests.length; i++) {
            assertNull(FontProvider.getFont(context, requests[i], Typeface.NORMAL, true, -1, main, callback));
            assertEquals(expected[i], awaitResult());
        }
    }

    @Test
    public void fetchFontFamilyChecksTheProviderPackage() throws Exception {
        FontProvider.FontFamilyResult result =
                FontProvider.fetchFontFamily(context, null, request(AUTHORITY, "name=DejaVu Sans", CERT));
        assertEquals(0, result.getStatusCode());
        assertEquals(1, result.getFonts().length);
        assertEquals(Uri.parse("content://" + AUTHORITY + "/file/1"), result.getFonts()[0].getUri());
        assertEquals(400, result.getFonts()[0].getWeight());
        // A request naming a package that does not own AUTHORITY throws NameNotFoundException
        // instead of returning a status.
        try {
            FontProvider.fetchFontFamily(context, null,
                    new FontRequest(AUTHORITY, "com.example.other", "name=DejaVu Sans", List.of(List.of(CERT))));
            fail();
        } catch (PackageManager.NameNotFoundException expectedFailure) {
            // the authority belongs to another package
        }
    }

    @Test
    public void theFontNearestToTheStyleIsBuilt() {
        // Only file 1 exists at the provider: the style decides whether it is the one opened.
        FontProvider.FontInfo regular = FontProvider.FontInfo.create(
                Uri.parse("content://" + AUTHORITY + "/file/1"), 0, 400, false, 0);
        FontProvider.FontInfo bold = FontProvider.FontInfo.create(
                Uri.parse("content://" + AUTHORITY + "/file/2"), 0, 700, false, 0);
        // Bold is listed first, so the style, not the array order, decides which file is chosen.
        FontProvider.FontInfo[] fonts = {bold, regular};
        // buildTypeface succeeds, so it opened file/1, the weight-400 entry.
        assertNotNull(FontProvider.buildTypeface(context, null, fonts));
        // Asking for BOLD picks the weight-700 entry, file/2, which does not exist, so the result
        // is null. An empty array also gives null.
        assertNull(TypefaceCreator.createTypeface(context, null, fonts, Typeface.BOLD));
        assertNull(TypefaceCreator.createTypeface(context, null, new FontProvider.FontInfo[0], Typeface.NORMAL));
    }
}
