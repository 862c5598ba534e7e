/*
 * Shows nearby shops as pins on a map inside the home pager. onCreate registers a location
 * callback with the host activity; each fix stores the coordinates, recentres a ready map and
 * requests up to 100 shops near that point. Map readiness and shop results arrive independently,
 * so both onMapReady and the fetch result call addPinsOnMap. addPinsOnMap draws only once the map
 * is ready and shopList is non-empty. Each pin carries its shop id as a tag and a snippet that the
 * info window splits back into wait time and price; tapping the window opens the shop's detail
 * screen.
 */
package au.com.pelnovex.pelnovex;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import au.com.pelnovex.utils.Common;
import au.com.pelnovex.utils.ProgressHud;
import au.com.pelnovex.utils.RestClient;

import com.android.volley.VolleyError;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapFragment extends Fragment implements OnMapReadyCallback {

    private GoogleMap mMap;

    View rootView ;

    /**
     * Set with mMap in onMapReady; both are checked before any drawing.
     */
    private boolean isMapReady = false ;
    /**
     * Starts empty and is replaced only when a response contains shops.data, so a response without
     * it leaves the previous list in place.
     */
    private JSONArray shopList = new JSONArray() ;

    /**
     * These stay 0 until the first location fix arrives.
     */
    public double latitude = 0;
    public double longitude = 0;

    ArrayList<Marker> markerList = new ArrayList<>() ;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((LocationAwareActivity) getActivity()).bindLocationCallback(new LocationAwareActivity.LocationActivityCallback() {
            @Override
            public void onLocationUpdate(Location location) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();

                Common.printLog("location update success map screen");
                // The map is recentred only once it is ready, but the shop fetch runs on every fix
                // regardless.
                if (mMap != null && isMapReady) showCurrentLocation();
                fetchNearByShops();
            }

            @Override
            public void onLocationUpdateFailed(String reason) {
                Toast.makeText(getActivity(), reason ,Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume covers the page already showing, and setUserVisibleHint covers swiping to it
        // once resumed, so each visible appearance logs one screen view.
        if(getUserVisibleHint()) Common.registerAnalyticsForScreen(getActivity(), "Map View") ;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser && isResumed()){
            Common.registerAnalyticsForScreen(getActivity(), "Map View") ;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_map, container, false);

        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady is called later, once the map is available.
        mapFragment.getMapAsync(this);

        return rootView;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        Common.printLog("inside onMapReady");
        mMap = googleMap;
        isMapReady = true ;

        // Draws any shops fetched before the map became ready.
        addPinsOnMap();
    }

    private void showCurrentLocation() {
        // Returns only when an activity is attached and both location permissions are denied;
        // setMyLocationEnabled needs at least one of them.
        if (getActivity() != null && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        if (mMap != null) {
            mMap.setMyLocationEnabled(true);

            LatLng currentLatLng = new LatLng(latitude, longitude);
            // Centres on the stored fix at zoom 10.
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(currentLatLng, 10);
            mMap.moveCamera(update);
        }
    }

    private void fetchNearByShops(){
        // The HUD is hidden again in both the success and the error callback.
        ProgressHud.show(getActivity());

        RestClient restClient = new RestClient(getActivity(), new RestClient.VolleyCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                ProgressHud.hide();
                try {
                    JSONObject shopsObj = response.optJSONObject("shops") ;
                    if(shopsObj != null && shopsObj.has("data")){
                        shopList = shopsObj.getJSONArray("data");
                    }

                    if(shopList.length() > 0){
                        addPinsOnMap();
                    }else{
                        Toast.makeText(getActivity(),"No near by shops found", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onError(VolleyError error, String alertTitle, String alertMessage) {
                ProgressHud.hide();
            }
        });

        // The request sends the current coordinates and asks for at most 100 shops per page.
        HashMap<String, Object> params = new HashMap<>() ;
        params.put("lat", latitude);
        params.put("lng", longitude);
        params.put("per_page", 100);

        restClient.fireAPI("get", "https://api.service.example/api/shops/search?organization_id=13", params);
    }

    private void addPinsOnMap(){
        Common.printLog("inside addPinsOnMap");

        if(mMap!=null && isMapReady){
            showCurrentLocation();
            // Removes earlier pins before redrawing, so the map shows only the current shopList.
            mMap.clear();

            if(shopList.length() > 0){
                Bitmap markerIcon = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.map_push_pin);
                Bitmap markerBitmap = Common.getResizedBitmap(markerIcon, 120);

                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                boolean hasBounds = false;
                for(int i = 0; i< shopList.length(); i++){
                    // A JSONException skips the rest of that shop and the loop goes on; if only id
                    // is missing, the pin is already on the map without a tag.
                    try {
                        JSONObject shopObj = shopList.getJSONObject(i);
                        String title = shopObj.getString("name") ;
                        String waitTime = Common.getWaitTimeStr(shopObj.getInt("wait_time"));
                        String price = Common.convertPriceRange(shopObj.getInt("price_range")) ;

                        Marker shopMarker = mMap.addMarker(new MarkerOptions()
                                .title(title)
                                .snippet(waitTime + "   " + price)
                                .position(new LatLng(shopObj.getDouble("lat"), shopObj.getDouble("lng")))
                                .icon(BitmapDescriptorFactory.fromBitmap(markerBitmap))) ;

                        // The tag is stored as a boxed Integer shop id and read back when the info
                        // window is clicked.
                        shopMarker.setTag(shopObj.getInt("id")) ;

                        builder.include(shopMarker.getPosition());
                        hasBounds = true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Fits every included pin with 20 px of padding; with none included the camera
                // stays on the current location.
                if(hasBounds){
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), 20);
                    mMap.moveCamera(cameraUpdate);
                    // With one pin, or pins close together, the bounds fit can zoom in past 15, so
                    // the camera is animated back out to 15.
                    if(mMap.getCameraPosition().zoom > 15.0f) mMap.animateCamera(CameraUpdateFactory.zoomTo(15.0f));
                }

                // getInfoWindow returns null so the default frame is kept, and getInfoContents
                // fills only its inner layout.
                mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                    @Override
                    public View getInfoContents(Marker marker) {
                        View view = getLayoutInflater().inflate(R.layout.map_marker, null);

                        TextView titleTxt = view.findViewById(R.id.title) ;
                        titleTxt.setText(marker.getTitle());

                        TextView priceTxt = view.findViewById(R.id.priceTxt) ;
                        TextView waitTimeTxt = view.findViewById(R.id.waitTimeTxt) ;

                        // snippet is "<wait time>   <price>"
                        String snippetStr = marker.getSnippet() ;
                        // Splits on three spaces: a snippet "A   B" gives wait time A and price B;
                        // any other number of parts leaves the price blank.
                        String[] snippetStrLst = snippetStr.split("   ");

                        if(snippetStrLst.length >= 1){
                            waitTimeTxt.setText(snippetStrLst[0]);
                        }

                        if(snippetStrLst.length == 2){
                            priceTxt.setText(snippetStrLst[1]);
                        }

                        return view;
                    }


                    @Override
                    public View getInfoWindow(Marker marker) {
                        return null;
                    }
                });

                mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        // The tag is the shop id set when the pin was added; a pin without one
                        // opens nothing.
                        if(marker.getTag() == null) return;
                        int shopId = (int)marker.getTag();
                        Intent intent = new Intent(getActivity(), DetailActivity.class);
                        intent.putExtra("shopId", shopId);
                        getActivity().startActivity(intent);
                    }
                });
            }
        }
    }

}
