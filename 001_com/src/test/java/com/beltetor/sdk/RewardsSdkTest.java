package com.beltetor.sdk;

import static ellalor.lanleria.Robo.started;
import static ellalor.lanleria.Robo.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.beltetor.sdk.response.CloseResponse;
import com.beltetor.sdk.response.PurchaseSucceededResponse;
import com.beltetor.sdk.rewards.AbstractRewardPageListener;
import com.beltetor.sdk.rewards.DBAdapterAppData;
import com.beltetor.sdk.rewards.GetJarJavaScriptInterface;
import com.beltetor.sdk.rewards.GetJarWebViewActivity;
import com.beltetor.sdk.rewards.PackageMonitor;
import com.beltetor.sdk.rewards.RewardPage;
import com.beltetor.sdk.rewards.storage.StorageContentProvider;
import com.beltetor.sdk.rewards.storage.StorageManager;
import com.beltetor.sdk.rewards.storage.StorageSyncUtility;
import com.beltetor.sdk.rewards.storage.Transaction;
import com.beltetor.sdk.rewards.storage.TransactionReceiver;
import com.beltetor.sdk.utilities.Utility;

import ellalor.lanleria.R;
import ellalor.lanleria.Robo;
import ellalor.lanleria.StartActivity;
import ellalor.lanleria.VersionAnalyzer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubs.BillingService;

/**
 * Robolectric tests of the rewards SDK against a stub BillingService that records each request and
 * decides whether purchases are paid.
 */
@RunWith(RobolectricTestRunner.class)
public class RewardsSdkTest {
    private BillingService billing;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // A fresh stub for each test, so paid state and recorded requests never carry over.
        billing = new BillingService();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // The stub is stopped after every test.
        billing.stop();
    }

    /** The reward page that the start screen's earn button opens, as the page's script sees it. */
    private static final class ShownPage {
        StartActivity start;
        ShadowActivity.IntentForResult request;
        ActivityController<GetJarWebViewActivity> page;
        GetJarJavaScriptInterface script;
        WebView webView;
    }

    /**
     * The order matters. The earn click starts the page for a result, the page is built from that
     * captured intent, its dialog's web view gives the "rewardPage" script, and the wait lets the
     * first-run sync end before the test acts.
     */
    private ShownPage earnOnStartScreen() {
        ShownPage shown = new ShownPage();
        shown.start = Robolectric.buildActivity(StartActivity.class).setup().get();
        shown.start.findViewById(R.id.earnFullVersion).performClick();
        shown.request = started(shown.start, GetJarWebViewActivity.class);
        shown.page = Robolectric.buildActivity(GetJarWebViewActivity.class, shown.request.intent).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        shown.webView = Robo.find(dialog.getWindow().getDecorView(), WebView.class);
        shown.script = (GetJarJavaScriptInterface) shadowOf(shown.webView).getJavascriptInterface("rewardPage");
        // The page's first-run sync has ended once it records the first-time flag.
        waitFor(() -> app.getSharedPreferences("GetJarSDKPrefs", Context.MODE_PRIVATE).contains("firstTimeUX"));
        return shown;
    }

    /**
     * Counts only PURCHASE rows. Each call opens its own StorageManager and closes it.
     */
    private static List<Transaction> purchases(Context context) {
        List<Transaction> found = new ArrayList<Transaction>();
        StorageManager storage = new StorageManager(context);
        for (Transaction t : storage.loadAllTransactions()) {
            if (t.getTransactionType() == Transaction.TransactionTypes.PURCHASE) {
                found.add(t);
            }
        }
        storage.close();
        return found;
    }

    @Test
    public void earnFullVersionFromTheStartScreenUnlocksOnlyOnAConfirmedPurchase() {
        // The device id is set before the page opens.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        billing.setPaid(true);
        ShownPage shown = earnOnStartScreen();
        // The start screen asks for product "1", which the billing request below must carry.
        assertEquals("1", shown.request.intent.getStringExtra(GetJarWebViewActivity.PRODUCT_ID));

        shown.script.purchase();
        // The purchase row must be stored before the page closes.
        waitFor(() -> !purchases(app).isEmpty());
        shown.script.close();
        assertTrue(shown.page.get().isFinishing());
        // The result passed back is canceled, yet the pro version is expected. So the unlock
        // follows the stored purchase, not the result code.
        shadowOf(shown.start).receiveResult(shown.request.intent, Activity.RESULT_CANCELED, null);

        assertTrue(new VersionAnalyzer(shown.start).isProVersion());
        assertEquals(View.INVISIBLE, shown.start.findViewById(R.id.earnFullVersion).getVisibility());
        assertTrue(billing.requests().stream().anyMatch(r -> r.contains("eventType=PURCHASE") && r.contains("productId=1")));
    }

    /** Shows a reward page whose listener records what it hears, and returns the page's script. */
    private GetJarJavaScriptInterface showPage(RewardPage page, final List<String> heard) {
        page.addListener(new AbstractRewardPageListener() {
            @Override
            public void onPurchaseSucceeded(String productId, int cost, String transactionId) {
                heard.add("succeeded " + productId + " " + cost);
            }

            @Override
            public void onPurchaseFailed(String productId, int cost) {
                heard.add("failed " + productId);
            }
        });
        // Product "7" at cost 3, which the listener reports as "succeeded 7 3" and storage as a
        // coin delta of -3.
        page.showPage("7", "name", "description", 3);
        waitFor(() -> app.getSharedPreferences("GetJarSDKPrefs", Context.MODE_PRIVATE).contains("firstTimeUX"));
        return Robo.rewardScript();
    }

    @Test
    public void anUnpaidPurchaseStoresNothingTellsTheListenersAndEnablesBuyingAgain() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RewardPage page = new RewardPage(new GetJarContext(activity, "app", "token"));
        List<String> heard = new ArrayList<String>();
        GetJarJavaScriptInterface script = showPage(page, heard);

        script.purchase();
        waitFor(() -> !heard.isEmpty());
        // An unpaid purchase is heard only as a failure.
        assertEquals("[failed 7]", heard.toString());
        assertFalse(page.isInPurchaseTransaction());
        assertTrue(purchases(app).isEmpty());
        WebView webView = Robo.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
        // After the failure the page is told to enable buying again.
        assertEquals("javascript:GJ.enablePurchase()", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void aPaidPurchaseStoresTheTransactionAndTellsTheListenersOnce() {
        billing.setPaid(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RewardPage page = new RewardPage(new GetJarContext(activity, "app", "token"));
        List<String> heard = new ArrayList<String>();
        GetJarJavaScriptInterface script = showPage(page, heard);

        script.purchase();
        // A second purchase while the first is under way. The asserts below expect one row, one
        // event and one listener call.
        script.purchase();
        waitFor(() -> !heard.isEmpty());
        assertEquals("[succeeded 7 3]", heard.toString());
        assertEquals(1, purchases(app).size());
        assertEquals(-3, purchases(app).get(0).getCoinDelta());
        assertEquals("7", purchases(app).get(0).getPackageNameOrProductID());
        assertEquals(1, billing.requests().stream().filter(r -> r.contains("eventType=PURCHASE")).count());
    }

    @Test
    public void closingThePageWithoutAPurchaseGivesACloseResponse() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Unlike RewardPage, GetJarPage reports through a response that stays null until the page
        // ends.
        GetJarPage page = new GetJarPage(GetJarManager.createContext("key", activity, null));
        page.setProduct("1", "name", "description", 1);
        page.showPage();
        ShadowActivity.IntentForResult request = started(activity, GetJarWebViewActivity.class);
        assertEquals(GetJarPage.REQUEST_CODE, request.requestCode);
        assertNull(page.getResponse());
        ActivityController<GetJarWebViewActivity> shown = Robolectric.buildActivity(GetJarWebViewActivity.class, request.intent).setup();
        // Dismissing the dialog finishes the activity and posts a CloseResponse.
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(shown.get().isFinishing());
        assertTrue(page.getResponse() instanceof CloseResponse);
        // A close posted after a success does not replace it; the success remains the response.
        GetJarPage.postResponse(new PurchaseSucceededResponse());
        GetJarPage.postResponse(new CloseResponse());
        assertTrue(page.getResponse() instanceof PurchaseSucceededResponse);
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "2.0";
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static Intent packageAdded(String packageName) {
        return new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName));
    }

    @Test
    public void anInstalledRewardAppIsRecordedLoggedAndNotified() {
        new GetJarContext(app, "app", "token");
        // A pending reward of 25 coins for the package. After the install it becomes a DOWNLOAD
        // transaction, and the entry is removed.
        app.getSharedPreferences("GetJarPreInstallRewards", Context.MODE_PRIVATE).edit().putInt("com.reward.app", 25).commit();
        install("com.reward.app");

        // The monitor must be registered for ACTION_PACKAGE_ADDED, since onReceive is called
        // directly below.
        assertTrue(app.getPackageManager().queryBroadcastReceivers(packageAdded("com.reward.app"), 0).stream()
                .anyMatch(r -> r.activityInfo.name.equals(PackageMonitor.class.getName())));
        new PackageMonitor().onReceive(app, packageAdded("com.reward.app"));
        waitFor(() -> billing.requests().stream().anyMatch(r -> r.contains("eventType=INSTALL") && r.contains("packageName=com.reward.app")));

        DBAdapterAppData appData = new DBAdapterAppData(app);
        assertEquals("2.0", appData.appDataLoad("com.reward.app").getVersionName());
        appData.close();
        StorageManager storage = new StorageManager(app);
        Transaction download = storage.loadAllTransactions().get(0);
        assertEquals(Transaction.TransactionTypes.DOWNLOAD, download.getTransactionType());
        assertEquals(25, download.getCoinDelta());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "getjar.gc.sync".equals(i.getAction())));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertFalse(app.getSharedPreferences("GetJarPreInstallRewards", Context.MODE_PRIVATE).contains("com.reward.app"));
        storage.close();
    }

    @Test
    public void anyOtherInstalledPackageIsOnlyRecordedAndLogged() {
        // The app id and token are saved first. Without them the monitor records nothing, as the
        // next test shows.
        new GetJarContext(app, "app", "token");
        new PackageMonitor().onReceive(app, packageAdded("com.other.app"));
        waitFor(() -> billing.requests().stream().anyMatch(r -> r.contains("packageName=com.other.app")));
        StorageManager storage = new StorageManager(app);
        assertTrue(storage.checkForPackageName("com.other.app"));
        assertTrue(storage.loadAllTransactions().isEmpty());
        storage.close();
    }

    @Test
    public void thePackageMonitorWaitsForASavedAppIdAndToken() {
        // No GetJarContext was created, so no app id or token is saved.
        new PackageMonitor().onReceive(app, packageAdded("com.other.app"));
        StorageManager storage = new StorageManager(app);
        assertFalse(storage.checkForPackageName("com.other.app"));
        storage.close();
    }

    /**
     * A well-formed sync broadcast. Tests override one extra to make it malformed.
     */
    private static Intent sync(UUID id) {
        return new Intent("getjar.gc.sync")
                .putExtra("TransactionID", id.toString())
                .putExtra("TransactionTimestamp", 5L)
                .putExtra("TransactionHostingAppPackageName", "com.host")
                .putExtra("TransactionType", "DOWNLOAD")
                .putExtra("TransactionCoinDelta", 10)
                .putExtra("TransactionPackageNameOrProductID", "com.game");
    }

    @Test
    public void aSyncBroadcastUnderThePermissionIsStoredAndAMalformedOneIsRefused() {
        UUID id = UUID.randomUUID();
        StorageSyncUtility.broadcastTransaction(app, new Transaction(id, 5L, "com.host", Transaction.TransactionTypes.DOWNLOAD, 10, "com.game", false));
        // Running the main looper delivers the broadcast to the receiver.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        StorageManager storage = new StorageManager(app);
        assertTrue(storage.checkForTransaction(id));

        UUID refused = UUID.randomUUID();
        // Refused in three ways: an empty host package, an unknown type "GIFT", and no extras at
        // all.
        new TransactionReceiver().onReceive(app, sync(refused).putExtra("TransactionHostingAppPackageName", ""));
        new TransactionReceiver().onReceive(app, sync(refused).putExtra("TransactionType", "GIFT"));
        new TransactionReceiver().onReceive(app, new Intent("getjar.gc.sync"));
        assertFalse(storage.checkForTransaction(refused));
        storage.close();
    }

    @Test
    public void theProviderAnswersWithTheStoredTransactionsAndPackageNames() {
        StorageManager storage = new StorageManager(app);
        UUID id = UUID.randomUUID();
        storage.addTransaction(new Transaction(id, 1L, "com.host", Transaction.TransactionTypes.DOWNLOAD, 3, "com.game", false));
        storage.close();
        Uri uri = Uri.parse("content://ellalor.lanleria.rewardssdk");
        // The selection string picks the table: "TRANSACTIONS" or "PACKAGENAMES".
        Cursor transactions = app.getContentResolver().query(uri, null, "TRANSACTIONS", null, null);
        assertTrue(transactions.moveToFirst());
        assertEquals(id.toString(), transactions.getString(0));
        Cursor packages = app.getContentResolver().query(uri, null, "PACKAGENAMES", null, null);
        assertTrue(packages.moveToFirst());
        assertEquals("com.game", packages.getString(0));
    }

    /** Another app's provider of the SDK's data, as the first-run sync finds it; its rows carry its name. */
    public static class OtherAppProvider extends StorageContentProvider {
        static UUID id(String packageName) {
            // nameUUIDFromBytes gives the same UUID for the same name, so the test can predict
            // which provider's row was stored.
            return UUID.nameUUIDFromBytes(packageName.getBytes());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            String packageName = uri.getAuthority().replace(".sync", "");
            if (packageName.equals("com.locked")) {
                throw new SecurityException("Permission Denial: provider not exported");
            }
            if ("PACKAGENAMES".equals(selection)) {
                MatrixCursor names = new MatrixCursor(new String[] {"packageName", "timeStamp"});
                names.addRow(new Object[] {packageName + ".seen", 1L});
                return names;
            }
            MatrixCursor rows = new MatrixCursor(new String[] {"transactionID", "sourceTimeStamp", "sourcePackageName",
                "transactionType", "coinDelta", "packageNameOrProductID", "logged"});
            rows.addRow(new Object[] {"not-an-id", 9L, packageName, "DOWNLOAD", 4, "com.game", 1});
            rows.addRow(new Object[] {id(packageName).toString(), 9L, packageName, "DOWNLOAD", 4, "com.game", 1});
            return rows;
        }
    }

    private void installProvider(String packageName, Signature signature) {
        // The provider must be set up under the authority the package info below declares.
        Robolectric.setupContentProvider(OtherAppProvider.class, packageName + ".sync");
        PackageInfo other = new PackageInfo();
        other.packageName = packageName;
        ProviderInfo provider = new ProviderInfo();
        provider.authority = packageName + ".sync";
        provider.nonLocalizedLabel = "getjar.gc.sync";
        other.providers = new ProviderInfo[] {provider};
        // Null leaves the package unsigned.
        other.signatures = signature == null ? null : new Signature[] {signature};
        shadowOf(app.getPackageManager()).installPackage(other);
    }

    @Test
    public void theFirstRunSyncReadsTheReadableProviderOfAnAppSignedAlikeAndSkipsBadRows() throws Exception {
        // Our app gets a signature. "com.other" shares it and is read, "com.a.stranger" is
        // unsigned and skipped, and "com.locked" shares it but throws.
        Signature ours = new Signature("0a0b0c");
        PackageInfo mine = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        mine.signatures = new Signature[] {ours};
        shadowOf(app.getPackageManager()).installPackage(mine);
        installProvider("com.a.stranger", null);
        installProvider("com.locked", ours);
        installProvider("com.other", ours);

        // Sync still returns true even though the locked provider threw.
        assertTrue(StorageSyncUtility.syncTransactions(app));
        assertTrue(StorageSyncUtility.syncPackageNames(app));
        StorageManager storage = new StorageManager(app);
        assertTrue(storage.checkForTransaction(OtherAppProvider.id("com.other")));
        assertTrue(storage.checkForPackageName("com.other.seen"));
        assertFalse(storage.checkForTransaction(OtherAppProvider.id("com.a.stranger")));
        assertFalse(storage.checkForPackageName("com.a.stranger.seen"));
        storage.close();
    }

    @Test
    public void theSandboxFlagIsKeptAndSentWithThePurchase() {
        billing.setPaid(true);
        // The sandbox flag is saved before the page opens, and it must reach the purchase request.
        new GetJarContext(app, "app", "token").setSandboxMode(app, true);
        ShownPage shown = earnOnStartScreen();
        assertTrue(Utility.getSandboxMode(app));
        shown.script.purchase();
        waitFor(() -> billing.requests().stream().anyMatch(r -> r.contains("eventType=PURCHASE") && r.contains("sandboxMode=true")));
    }

    @Test
    public void storageKeepsOneCopyOfATransactionAndTruncatesKeepingTheCoinTotal() {
        StorageManager storage = new StorageManager(app);
        UUID id = UUID.randomUUID();
        Transaction first = new Transaction(id, 10L, "com.host", Transaction.TransactionTypes.DOWNLOAD, 5, "com.a", false);
        assertTrue(storage.addTransaction(first));
        // Adding the same transaction again still returns true but keeps a single row.
        assertTrue(storage.addTransaction(first));
        assertEquals(1, storage.loadAllTransactions().size());
        for (int i = 0; i < 4; i++) {
            storage.addTransaction(new Transaction(UUID.randomUUID(), 20L + i, "com.host", Transaction.TransactionTypes.DOWNLOAD, 5, "com.b" + i, false));
        }
        // 5 from the first row plus 4 rows of 5 gives 25.
        assertEquals(25, storage.getCoinTotal());
        // Truncating to 3 rows drops records but keeps the total at 25.
        storage.truncateTransactionRecords(3, app);
        assertEquals(3, storage.loadAllTransactions().size());
        assertEquals(25, storage.getCoinTotal());
        // Truncation keeps a total above the cap too.
        storage.addTransaction(new Transaction(UUID.randomUUID(), 30L, "com.host", Transaction.TransactionTypes.DOWNLOAD, 300, "com.c", false));
        storage.addTransaction(new Transaction(UUID.randomUUID(), 31L, "com.host", Transaction.TransactionTypes.DOWNLOAD, 300, "com.d", false));
        storage.truncateTransactionRecords(2, app);
        // 25 + 300 + 300 = 625, kept after truncating to 2 rows.
        assertEquals(625, storage.getCoinTotal());
        assertThrows(IllegalStateException.class, () -> storage.addTransaction(
                new Transaction(UUID.randomUUID(), 1L, "com.host", Transaction.TransactionTypes.PURCHASE, 2, "p", false)));
        storage.close();
    }

    @Test
    public void theCipherTakesTextBeyondAscii() throws Exception {
        // Only output lengths are compared, for inputs of equal character count.
        assertEquals(getjar.android.sdk.AesEncryptor.zor("abc").length(), getjar.android.sdk.AesEncryptor.zor("äbc").length());
    }

    @Test
    public void aContextNeedsAContextAnAppIdAndATokenAndKeepsTheOldOnesWhenRefused() {
        // The first valid context saves the app id and token. Each refused one throws
        // IllegalArgumentException and leaves them as they were.
        new GetJarContext(app, "app", "token");
        assertThrows(IllegalArgumentException.class, () -> new GetJarContext(null, "app", "token"));
        assertThrows(IllegalArgumentException.class, () -> new GetJarContext(app, "", "other"));
        assertThrows(IllegalArgumentException.class, () -> new GetJarContext(app, "other", null));
        assertEquals("app", Utility.getAppId(app));
        assertEquals("token", Utility.getToken(app));
    }
}
