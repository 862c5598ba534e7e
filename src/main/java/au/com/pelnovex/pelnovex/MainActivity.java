/*
 * Hosts the home screen: a drawer and a tabbed pager of bookings, shops, map and, when the build
 * flag allows, loyalty pages. It also routes push-notification and dynamic-link entries to the
 * detail, queue, track or satisfaction screens. onCreate builds the toolbar, drawer and pager.
 * onStart relabels the login/logout item from the stored auth token and reads any pending dynamic
 * link. onResume handles push extras on the current intent, which onNewIntent replaces so a later
 * notification is seen. menuIndex mirrors the pager's page order and is the lookup drawer items
 * use to jump to a page, and logging out runs every callback registered through
 * bindLogoutCallback.
 */
package au.com.pelnovex.pelnovex;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import au.com.pelnovex.utils.Common;
import au.com.pelnovex.utils.Consts;
import au.com.pelnovex.utils.PrefStore;
import au.com.pelnovex.utils.RestClient;

import com.github.javiersantos.appupdater.AppUpdater;
import com.github.javiersantos.appupdater.enums.UpdateFrom;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends LocationAwareActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * The drawer is closed by the header close button, by back when it is open, and after every
     * drawer selection.
     */
    DrawerLayout drawer ;

    /**
     * The drawer's menu; setupViewPager may remove the loyalty item from it, and onStart and
     * logout relabel the logout item in place.
     */
    Menu navMenu ;

    private ViewPager viewPager;
    private TabLayout tabLayout ;

    AppCompatButton techSupport ;

    int trackShopId = 0 ;
    int trackResId = 0 ;
    String trackShopName = "" ;
    String trackShopImg = "" ;

    private AppCompatImageButton closeBtn ;

   /**
    * Page titles in adapter order, so indexOf gives a page position; LOYALTY is present only when
    * that page was added, and its drawer item is removed otherwise.
    */
   ArrayList<String> menuIndex = new ArrayList<>() ;


    /**
     * Created in onCreate, so bindLogoutCallback works only after that point; nothing in this
     * class removes entries.
     */
    ArrayList<LogoutCallback> logoutCallbacks ;

    /**
     * Implemented by whatever must reset its own state when the user logs out from the drawer.
     */
    public interface LogoutCallback{
        public void onLogoutCallback() ;
    }

    /**
     * Appends without checking for duplicates; each entry is called once per logout, in the order
     * bound.
     */
    public void bindLogoutCallback(LogoutCallback callback){
        logoutCallbacks.add(callback) ;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before the pager is set up, so it exists before any page can bind to it.
        logoutCallbacks = new ArrayList<>() ;

        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        drawer = findViewById(R.id.drawer_layout);
        // Ties the toolbar's home icon to the drawer; syncState makes the icon match the drawer's
        // current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        TextView versionTxt = findViewById(R.id.versionTxt);
        versionTxt.setText("V2.1.0");

        techSupport = findViewById(R.id.techSupport) ;
        techSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SEND with the message/rfc822 type makes the chooser offer mail apps, with
                // the support recipient prefilled.
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                startActivity(Intent.createChooser(intent, "Send Email"));
            }
        });

        NavigationView navigationView = findViewById(R.id.nav_view);
        navMenu = navigationView.getMenu() ;
        navigationView.setNavigationItemSelectedListener(this);

        // The close button lives in the navigation view's first header view, not in the activity
        // layout.
        closeBtn = navigationView.getHeaderView(0).findViewById(R.id.close_btn) ;
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.closeDrawer(Gravity.START);
            }
        });

        viewPager = findViewById(R.id.viewpager);
        // Must come after navMenu is set, because setupViewPager may remove an item from it.
        setupViewPager(viewPager);

        tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // Runs on every creation and asks AppUpdater to compare this install with the Google Play
        // listing.
        checkForAppUpdate();
    }

    private void checkForAppUpdate(){
        new AppUpdater(this)
                .setUpdateFrom(UpdateFrom.GOOGLE_PLAY)
                .start();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Common.printLog("MainActivity inside onNewIntent");
        // Storing the new intent lets the onResume that follows read this notification's extras
        // instead of the launch intent's.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Common.printLog("MainActivity inside onResume");
        // Runs on every resume, but the extras are cleared once read, so the same notification is
        // not acted on twice.
        handlePushNotification();
    }

    private void handlePushNotification(){
        Intent intent = getIntent() ;

        // Only the presence of this marker matters; its value is never read.
        if(intent.hasExtra("isPushNotification")){
            // shopId and resId fall back to 0 when the notification does not carry them.
            int shopId = intent.getIntExtra("shopId", 0);
            int resId = intent.getIntExtra("resId", 0);
            String shopName = intent.getStringExtra("shopName");
            String shopImg = intent.getStringExtra("shopImg");
            String type = intent.getStringExtra("type");
            String promoCode = intent.getStringExtra("promoCode");
            String trackCode = intent.getStringExtra("trackCode");

            // Cleared before acting, because the screens started below resume this activity again
            // when the user comes back.
            clearPushIntent(intent);

            if(!trackCode.isEmpty()){
                callTrackCodeAPI(trackCode, shopId);
            }

            // Types are matched ignoring case, so "Shop_Detail" selects the shop_detail branch; an
            // unmatched type only records the tracking code.
            if(type.compareToIgnoreCase("satisfaction") == 0){
                showSatisfactionPopup(shopName, shopId, shopImg, resId);
            }else if(type.compareToIgnoreCase("shop_detail") == 0){
                openShopDetailScreen(shopId);
            }else if(type.compareToIgnoreCase("add_reservation") == 0){
                // The detail screen is started before the queue screen, so back from the queue
                // lands on the shop's details.
                openShopDetailScreen(shopId);
                openQueueScreen(shopId, promoCode);
            }else if(type.compareToIgnoreCase("track_reservation") == 0){
                openTrackScreen(shopId, resId);
            }
        }
    }

    /**
     * Removes every key handlePushNotification reads, including the marker, so hasExtra is false
     * on the next resume.
     */
    private void clearPushIntent(Intent intent){
        intent.removeExtra("shopId");
        intent.removeExtra("resId");
        intent.removeExtra("shopName");
        intent.removeExtra("shopImg");
        intent.removeExtra("isPushNotification");
        intent.removeExtra("trackCode");
        intent.removeExtra("promoCode");
        intent.removeExtra("type");
    }

    /**
     * The dialog cannot be dismissed by tapping outside it; Yes opens SatisfactionActivity,
     * passing the image under the key shopImage rather than shopImg.
     */
    private void showSatisfactionPopup(final String shopName, final int shopId, final String shopImg, final int resId){
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle("Satisfaction Rating");
        builder.setMessage("You have successfully completed service at "+ shopName +". Would you like to give feedback?") ;
        builder.setCancelable(false);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                Intent intent = new Intent(MainActivity.this, SatisfactionActivity.class);
                intent.putExtra("resId", resId);
                intent.putExtra("shopId", shopId);
                intent.putExtra("shopName", shopName);
                intent.putExtra("shopImage", shopImg);
                startActivity(intent);
            }
        });
        // A null listener makes Close simply dismiss the dialog.
        builder.setNegativeButton("Close", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back closes an open drawer first and leaves the activity only when the drawer is already
        // shut.
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Relabelled on every start, because a login in AuthActivity can happen while this
        // activity is stopped; an empty token counts as logged out.
        if (PrefStore.getAuthToken(this).isEmpty()){
            navMenu.findItem(R.id.logout).setTitle("Login");
            navMenu.findItem(R.id.logout).setIcon(R.drawable.ic_action_login);
        }else{
            navMenu.findItem(R.id.logout).setTitle("Logout");
            navMenu.findItem(R.id.logout).setIcon(R.drawable.ic_action_logout);
        }

        // Runs on every start against the current intent, so a link that arrived through
        // onNewIntent is also read.
        setupFDLSDK() ;
    }

    private void setupFDLSDK(){
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        // Null when the intent carried no dynamic link.
                        if (pendingDynamicLinkData != null) {
                            Uri deepLink = pendingDynamicLinkData.getLink();
                            String trackCode = deepLink.getQueryParameter("track_code") ;
                            String shopId = deepLink.getQueryParameter("shop_id") ;

                            // Both parameters must be present and non-empty; for example
                            // ?track_code=abc&shop_id=42 records abc for shop 42 and opens that
                            // shop's detail screen.
                            if(shopId != null && trackCode != null && !shopId.isEmpty() && !trackCode.isEmpty()){
                                int shopIdInt = Integer.parseInt(shopId) ;
                                callTrackCodeAPI(trackCode, shopIdInt);
                                openShopDetailScreen(shopIdInt);
                            }
                        }
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.w("Firebase_APP", "getDynamicLink:onFailure", e);
                    }
                });
    }

    /**
     * Records the code and shop in the shared Consts.trackingCodeHash list, then posts to the
     * tracker endpoint with the code in the path; no callback is passed, so nothing here reacts to
     * the response.
     */
    private void callTrackCodeAPI(String trackCode, int shopId){
        HashMap<String, String> trackPayload = new HashMap<>() ;
        // The shop id is sent as text, so 42 becomes "42".
        trackPayload.put("shop_id", shopId+"") ;
        trackPayload.put("track_code", trackCode) ;
        Consts.trackingCodeHash.add(trackPayload) ;

        RestClient restClient = new RestClient(this, null);
        restClient.fireAPI("post", "https://api.service.example/api/notifications/tracker/"+trackCode, null);
    }

    private void openShopDetailScreen(int shopId){
        Intent intent = new Intent(MainActivity.this, DetailActivity.class);
        intent.putExtra("shopId", shopId);
        startActivity(intent);
    }

    private void openQueueScreen(int shopId, String promoCode){
        Intent intent = new Intent(MainActivity.this, QueueActivity.class);
        intent.putExtra("shopId", shopId);
        // The promo code is attached only when it is non-empty, so the queue screen can tell when
        // none was given.
        if(promoCode != null && !promoCode.isEmpty()) intent.putExtra("promoCode", promoCode) ;
        startActivity(intent);
    }

    private void openTrackScreen(int shopId, int resId){
        Intent intent = new Intent(MainActivity.this, TrackActivity.class);
        intent.putExtra("shopId", shopId);
        // The reservation id is sent as lowercase hex with no prefix: 255 becomes "ff" and 4096
        // becomes "1000".
        String resHex = Integer.toString(resId, 16) ;
        intent.putExtra("resHex", resHex);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_profile) {
            showProfile() ;
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * With no token, AuthActivity is opened with nextUrl "profile" and a toast explains why;
     * otherwise the profile opens directly.
     */
    private void showProfile(){
        if (PrefStore.getAuthToken(this).isEmpty()){
            Intent intent = new Intent(MainActivity.this, AuthActivity.class);
            intent.putExtra("nextUrl", "profile") ;
            startActivity(intent);
            Toast.makeText(getApplicationContext(),"Login required", Toast.LENGTH_SHORT).show();
        }else{
            Intent intent = new Intent(MainActivity.this, ProfileActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.profile) {
            showProfile() ;
        } else if (id == R.id.history) {
            // The page switch is posted to run 30 ms later, after this method has returned and
            // closed the drawer; it happens even when a login screen is opened on top.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    viewPager.setCurrentItem(menuIndex.indexOf("BOOKINGS"), true);
                }
            }, 30);

            if (PrefStore.getAuthToken(this).isEmpty()){
                Intent intent = new Intent(MainActivity.this, AuthActivity.class);
                startActivity(intent);
                Toast.makeText(getApplicationContext(),"Login required", Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.cards) {
            // Uses the same login gate as profile, with nextUrl cardList.
            if (PrefStore.getAuthToken(this).isEmpty()){
                Intent intent = new Intent(MainActivity.this, AuthActivity.class);
                intent.putExtra("nextUrl", "cardList") ;
                startActivity(intent);
                Toast.makeText(getApplicationContext(),"Login required", Toast.LENGTH_SHORT).show();
            }else{
                Intent intent = new Intent(MainActivity.this, ListCardActivity.class);
                startActivity(intent);
            }
        } else if (id == R.id.loyalty) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    viewPager.setCurrentItem(menuIndex.indexOf("LOYALTY"), true);
                }
            }, 30);

            if (PrefStore.getAuthToken(this).isEmpty()){
                Intent intent = new Intent(MainActivity.this, AuthActivity.class);
                startActivity(intent);
                Toast.makeText(getApplicationContext(),"Login required", Toast.LENGTH_SHORT).show();
            }
        }else if (id == R.id.logout) {

            // With no session this item acts as Login and opens AuthActivity with an empty
            // nextUrl.
            if (PrefStore.getAuthToken(this).isEmpty()){
                Intent intent = new Intent(MainActivity.this, AuthActivity.class);
                intent.putExtra("nextUrl", "") ;
                startActivity(intent);
            }else{
                // The session is destroyed before the callbacks run, so listeners already see the
                // logged-out state; the item is then relabelled Login.
                PrefStore.destroySession(this);
                for (LogoutCallback callback : logoutCallbacks){
                    callback.onLogoutCallback();
                }
                navMenu.findItem(R.id.logout).setTitle("Login");
                navMenu.findItem(R.id.logout).setIcon(R.drawable.ic_action_login);
                Toast.makeText(this,"Logged out", Toast.LENGTH_SHORT).show();
            }
        }

        // Every selection closes the drawer, and returning true marks the item as handled.
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    private void setupViewPager(ViewPager viewPager) {

        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());

        // The drawer item is removed when the loyalty page is not built, so a LOYALTY lookup is
        // never attempted.
        if (!BuildConfig.IS_SHOW_LOYALTY) navMenu.removeItem(R.id.loyalty);
        // menuIndex must mirror the adapter order so indexOf gives the page position: BOOKINGS 0,
        // SHOPS 1, MAP 2, and LOYALTY 3 when IS_SHOW_LOYALTY.
        adapter.addFragment(new HistoryFragment(), "BOOKINGS");
        menuIndex.add("BOOKINGS");

        adapter.addFragment(new ShopsListFragment(), "SHOPS");
        menuIndex.add("SHOPS");

        adapter.addFragment(new MapFragment(), "MAP");
        menuIndex.add("MAP");

        if (BuildConfig.IS_SHOW_LOYALTY) {
            adapter.addFragment(LoyaltyFragment.newInstance(3), "LOYALTY");
            menuIndex.add("LOYALTY");
        }

        // All pages must be added before the adapter is set, because the pager reads getCount when
        // the adapter is attached.
        viewPager.setAdapter(adapter);

        // Opens on the SHOPS page, position 1, without animation.
        viewPager.setCurrentItem(menuIndex.indexOf("SHOPS"), false);

        // The listener only logs the selected position; the other two callbacks do nothing.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Common.printLog("position onPageSelected "+position);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
    }

    /**
     * Keeps fragments and titles in two parallel lists indexed by page position; addFragment
     * appends to both, so they always have the same size, and getPageTitle supplies the tab labels
     * through setupWithViewPager.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }
}
