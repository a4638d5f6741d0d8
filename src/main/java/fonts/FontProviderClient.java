/*
 * Resolves the content provider behind a font request's authority and checks that it belongs to
 * the expected package and is signed with one of the request's certificate sets. It then queries
 * the provider with the request's query string and turns each row into a FontInfo. Signatures are
 * compared regardless of order, by sorting both sides with BYTES_ORDER and comparing them pair by
 * pair.
 */
package fonts;

import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;

import androidx.core.content.res.FontResourcesParserCompat;
import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat.Columns;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Asks the font provider named by a request for its fonts.
 */
class FontProviderClient
{
	/**
	 * Status 1 when the provider's certificates match none of the request's sets; otherwise status
	 * 0 with one FontInfo per row the provider returned.
	 */
	static FontProvider.FontFamilyResult fetchFontFamily(Context context,
														 FontRequest request,
														 CancellationSignal cancellationSignal)
		throws PackageManager.NameNotFoundException
	{
		// A NameNotFoundException from getProvider reaches the caller; a null result means the
		// certificates did not match.
		ProviderInfo providerInfo = getProvider(context, request);
		if (providerInfo == null) {
			return FontProvider.FontFamilyResult.create(1, null);
		}
		// An empty array is still reported as status 0.
		FontProvider.FontInfo[] fonts = query(context, request, providerInfo.authority, cancellationSignal);
		return FontProvider.FontFamilyResult.create(0, fonts);
	}

	/**
	 * Throws when no provider has the authority or it belongs to another package; null when the
	 * package is not signed with one of the request's certificate sets.
	 */
	private static ProviderInfo getProvider(Context context, FontRequest request)
		throws PackageManager.NameNotFoundException
	{
		PackageManager packageManager = context.getPackageManager();
		String authority = request.getProviderAuthority();
		ProviderInfo info = packageManager.resolveContentProvider(authority, 0);
		if (info == null) {
			throw new PackageManager.NameNotFoundException("No package found for authority: " + authority);
		}
		if (!info.packageName.equals(request.getProviderPackage())) {
			throw new PackageManager.NameNotFoundException("Found content provider " + authority
				+ ", but package was not " + request.getProviderPackage());
		}

		// GET_SIGNATURES fills packageInfo.signatures, which the loop reads.
		PackageInfo packageInfo = packageManager.getPackageInfo(info.packageName, PackageManager.GET_SIGNATURES);
		List<byte[]> signatures = new ArrayList<>();
		for (Signature signature : packageInfo.signatures) {
			signatures.add(signature.toByteArray());
		}
		// Sorting makes the comparison independent of order, e.g. provider signatures [B, A] and a
		// request set [A, B] both become [A, B].
		Collections.sort(signatures, BYTES_ORDER);

		// The certificates come from the request itself or, when it has none, from its array
		// resource.
		List<List<byte[]>> certificates = request.getCertificates() != null ? request.getCertificates()
			: FontResourcesParserCompat.readCerts(context.getResources(), request.getCertificatesArrayResId());
		for (List<byte[]> certificateSet : certificates) {
			// Sorted as a copy, so the request's own list keeps its order.
			List<byte[]> sorted = new ArrayList<>(certificateSet);
			Collections.sort(sorted, BYTES_ORDER);
			if (sameBytes(signatures, sorted)) {
				return info;
			}
		}
		return null;
	}

	/**
	 * Lists match only with equal sizes and equal contents at each index, so duplicates must
	 * appear equally often on both sides.
	 */
	private static boolean sameBytes(List<byte[]> a, List<byte[]> b) {
		if (a.size() != b.size()) {
			return false;
		}
		for (int i = 0; i < a.size(); i++) {
			if (!Arrays.equals(a.get(i), b.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A row without a file id points at the row's own uri; missing weight, italic or result
	 * columns read as 400, false and 0.
	 */
	private static FontProvider.FontInfo[] query(Context context, FontRequest request, String authority,
												 CancellationSignal cancellationSignal) {
		Uri uri = new Uri.Builder().scheme("content").authority(authority).build();
		Uri fileBaseUri = uri.buildUpon().appendPath("file").build();
		ArrayList<FontProvider.FontInfo> fonts = new ArrayList<>();
		// The request's query is bound to the single placeholder, and the cancellation signal can
		// abort the query.
		Cursor cursor = context.getContentResolver().query(uri,
			new String[] { Columns._ID, Columns.FILE_ID, Columns.TTC_INDEX, Columns.VARIATION_SETTINGS,
				Columns.WEIGHT, Columns.ITALIC, Columns.RESULT_CODE },
			"query = ?", new String[] { request.getQuery() }, null, cancellationSignal);
		// A null cursor yields no fonts rather than an error.
		if (cursor == null) {
			return new FontProvider.FontInfo[0];
		}
		try {
			int resultCodeColumn = cursor.getColumnIndex(Columns.RESULT_CODE);
			int idColumn = cursor.getColumnIndex(Columns._ID);
			int fileIdColumn = cursor.getColumnIndex(Columns.FILE_ID);
			int ttcIndexColumn = cursor.getColumnIndex(Columns.TTC_INDEX);
			int weightColumn = cursor.getColumnIndex(Columns.WEIGHT);
			int italicColumn = cursor.getColumnIndex(Columns.ITALIC);
			while (cursor.moveToNext()) {
				// getColumnIndex returns -1 for a missing column, which selects the default.
				int resultCode = resultCodeColumn != -1 ? cursor.getInt(resultCodeColumn) : 0;
				Uri fileUri = fileIdColumn == -1
					? ContentUris.withAppendedId(uri, cursor.getLong(idColumn))
					: ContentUris.withAppendedId(fileBaseUri, cursor.getLong(fileIdColumn));
				int ttcIndex = ttcIndexColumn != -1 ? cursor.getInt(ttcIndexColumn) : 0;
				int weight = weightColumn != -1 ? cursor.getInt(weightColumn) : 400;
				// Only a stored 1 counts as italic; any other value reads as upright.
				boolean italic = italicColumn != -1 && cursor.getInt(italicColumn) == 1;
				fonts.add(FontProvider.FontInfo.create(fileUri, ttcIndex, weight, italic, resultCode));
			}
		} finally {
			// Closed in finally, so a failure while reading rows still releases the cursor.
			cursor.close();
		}
		return fonts.toArray(new FontProvider.FontInfo[0]);
	}

	// Shorter arrays first, then the first differing byte.
	private static final Comparator<byte[]> BYTES_ORDER = new Comparator<byte[]>() {
		@Override
		public int compare(byte[] a, byte[] b) {
			if (a.length != b.length) {
				// E.g. a 3-byte array against a 5-byte one gives -2, so the shorter one sorts
				// first.
				return a.length - b.length;
			}
			for (int i = 0; i < a.length; i++) {
				if (a[i] != b[i]) {
					// Java bytes are signed, so 0x80 (-128) sorts before 0x01; only a consistent
					// order is needed for the comparison.
					return a[i] - b[i];
				}
			}
			return 0;
		}
	};
}
