/*
 * Shows the purchase screen for the app's paid tiers and its three add-on features (MQTT, Modbus,
 * web server), using Google Play in-app billing through IabHelper alongside a product-ID
 * activation path backed by a web database. onCreate fills the comparison table and decides which
 * rows and buttons appear from ActivityMain.version_licence, ActivityMain.appType and the feature
 * flags in preferensesDB. It then builds the list of SKUs still worth pricing and starts the
 * helper; once setup succeeds, the inventory listener shows prices and re-applies owned purchases.
 * Purchase buttons launch the billing flow, and results return through onActivityResult into
 * mPurchaseFinishedListener. Every grant ends in SetAppAsBuyedPro, SetAppBuyedAsBasic,
 * SetAppAsBuyedAct, resetToFree or an enable method, which write ActivityMain statics or
 * preferensesDB and update the matching row.
 */
package com.lorvovik.virtuino_hmi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.example.android.trivialdrivesample.util.Security;
import com.example.android.trivialdrivesample.util.SkuDetails;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityBuy extends Activity {
    protected static final String TAG = "Virtuino";
    Resources res;
    TextView sku_pro_price, sku_basic_price;
    TextView TV_modbus_price, TV_mqtt_price, TV_web_price;
    TextView TV_extra;
    RelativeLayout RL_extra;
    RelativeLayout RL_virtuinoBasic;
    RelativeLayout RL_virtuinoPro;
    RelativeLayout RL_web, RL_mqtt, RL_modbus;
    Button BT_virtuinoPro, BT_virtuinoBasic;
    Button BT_buy_web, BT_buy_mqtt, BT_buy_modbus;
    EditText ET_productID;
    TextView TV_status;
    Boolean IsAlreadyBuy;

    /**
     * Passed to every launchPurchaseFlow call and matched in onActivityResult, so the billing
     * result is routed back to mHelper.
     */
    static final int REQUEST_PURCHASE = 10001;
    /**
     * Sent as the developer payload with every purchase launch; verifyDeveloperPayload compares a
     * returned purchase against it, and mPurchaseFinishedListener grants nothing when they differ.
     */
    String purchase_code = "warAlarm+JTFn4uQZbPiQJo4pf9RzJ";
    /**
     * These add-on product IDs are used both to query prices and to launch purchases, so each must
     * match a product ID registered for the app on Google Play.
     */
    String SKU_virtuino_modbus_extra = "virtuino_modbus_extra";
    String SKU_virtuino_mqtt_extra = "virtuino_mqtt_extra";
    String SKU_virtuino_web_server_extra = "virtuino_web_server_extra";
    /**
     * Two-character product codes that isCodeCorrect places between the month and day parts; a
     * code of any other length can never produce the fixed 10-character total it checks for.
     */
    public static String proCode = "11";
    public static String basicCode = "24";
    public static String activationCode = "84";
    public static String mqttCode = "45";
    public static String modbusCode = "63";
    public static String seCode = "79";
    /**
     * Runs after the inventory query started in the setup callback. For each of the five SKUs it
     * shows the Play price and, when the item is owned, applies the grant again locally.
     */
    IabHelper.QueryInventoryFinishedListener mQueryInvertoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (mHelper == null) return;// Have we been disposed of in the meantime? If so, quit.
            if (result.isFailure()) {// Is it a failure?
                // On failure only the basic price label shows the error; the other labels keep the
                // texts set in onCreate.
                sku_basic_price.setText(res.getString(R.string.buy_no_playstore_data));
                return;
            }
            SkuDetails sku;
            String priceStr;
            // When details are null the row is left untouched, so texts such as the "included"
            // label set in onCreate stay.
            sku = inventory.getSkuDetails(ActivityMain.SKU_virtuino_pro_product_id_pro);
            if (sku != null) {
                priceStr = sku.getPrice();
                sku_pro_price.setText(priceStr);

                // An owned pro purchase is applied again whenever this screen queries the
                // inventory, so the saved licence follows what Play reports.
                if (inventory.hasPurchase(ActivityMain.SKU_virtuino_pro_product_id_pro)) {
                    sku_pro_price.setText(res.getString(R.string.buy_virtuino_already_bought));
                    Toast.makeText(getBaseContext(), res.getString(R.string.buy_virtuino_already_bought), Toast.LENGTH_LONG).show();

                    SetAppAsBuyedPro();
                }


            }


            sku = inventory.getSkuDetails(ActivityMain.SKU_virtuino_pro_product_id_basic);
            if (sku != null) {
                priceStr = sku.getPrice();
                sku_basic_price.setText(priceStr);
                // SetAppBuyedAsBasic only changes anything while the licence is still 0, so an
                // owned basic purchase never lowers a pro licence.
                if (inventory.hasPurchase(ActivityMain.SKU_virtuino_pro_product_id_basic)) {
                    SetAppBuyedAsBasic();
                }

            }
            sku = inventory.getSkuDetails(SKU_virtuino_mqtt_extra);
            if (sku != null) {
                priceStr = sku.getPrice();
                TV_mqtt_price.setText(priceStr);
                // enableMQTT(1) stores the flag and switches the row to "included" with its buy
                // button disabled.
                if (inventory.hasPurchase(SKU_virtuino_mqtt_extra)) enableMQTT(1);
            }

            sku = inventory.getSkuDetails(SKU_virtuino_modbus_extra);
            if (sku != null) {
                priceStr = sku.getPrice();
                TV_modbus_price.setText(priceStr);
                if (inventory.hasPurchase(SKU_virtuino_modbus_extra)) enableModbus(1);
            }


            sku = inventory.getSkuDetails(SKU_virtuino_web_server_extra);
            if (sku != null) {
                priceStr = sku.getPrice();
                TV_web_price.setText(priceStr);
                if (inventory.hasPurchase(SKU_virtuino_web_server_extra)) enableVirtuinoWebServer(1);
            }

        }
    };
    /**
     * Receives the outcome of a launched purchase, via mHelper.handleActivityResult in
     * onActivityResult. A failed result or a payload mismatch stops before any grant; otherwise
     * the branch whose SKU matches the purchase updates its row and applies the grant.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (mHelper == null) return;
            // This toast appears for failed purchases too, because it comes before the result
            // check.
            Toast.makeText(getBaseContext(), "Purchase finished", Toast.LENGTH_LONG).show();
            if (result.isFailure()) {
                return;
            }

            if (!verifyDeveloperPayload(purchase)) {
                Toast.makeText(getBaseContext(), "No verifing purchase ", Toast.LENGTH_LONG).show();
                return;
            }

            // The fixed text set here is replaced right away by SetAppAsBuyedPro, which writes the
            // resource string into the same label.
            if (purchase.getSku().equals(ActivityMain.SKU_virtuino_pro_product_id_pro) && verifyDeveloperPayload(purchase)) {
                sku_pro_price.setText("You have already buy this app. Pro version has activated");
                Toast.makeText(getBaseContext(), res.getString(R.string.buy_virtuino_activated), Toast.LENGTH_LONG).show();
                SetAppAsBuyedPro();

            }
            // The label and toast appear even if the licence is not 0, but SetAppBuyedAsBasic then
            // leaves the stored licence unchanged.
            if (purchase.getSku().equals(ActivityMain.SKU_virtuino_pro_product_id_basic) && verifyDeveloperPayload(purchase)) {
                sku_basic_price.setText("You have already buy the Basic app");
                Toast.makeText(getBaseContext(), res.getString(R.string.buy_virtuino_basic_activated), Toast.LENGTH_LONG).show();
                SetAppBuyedAsBasic();

            }
            if (purchase.getSku().equals(SKU_virtuino_mqtt_extra) && verifyDeveloperPayload(purchase)) {
                TV_mqtt_price.setText(res.getString(R.string.buy_extra_included));
                Toast.makeText(getBaseContext(), res.getString(R.string.buy_extra_included), Toast.LENGTH_LONG).show();
                enableMQTT(1);
            }

            if (purchase.getSku().equals(SKU_virtuino_modbus_extra) && verifyDeveloperPayload(purchase)) {
                TV_modbus_price.setText(res.getString(R.string.buy_extra_included));
                Toast.makeText(getBaseContext(), res.getString(R.string.buy_extra_included), Toast.LENGTH_LONG).show();
                enableModbus(1);
            }


            if (purchase.getSku().equals(SKU_virtuino_web_server_extra) && verifyDeveloperPayload(purchase)) {
                TV_web_price.setText(res.getString(R.string.buy_extra_included));
                Toast.makeText(getBaseContext(), res.getString(R.string.buy_extra_included), Toast.LENGTH_LONG).show();
                enableVirtuinoWebServer(1);
                BT_buy_web.setEnabled(false);
                TV_web_price.setText(res.getString(R.string.buy_extra_included));
            }

        }
    };
    /**
     * Only logs and shows a toast when a consumption succeeds; it changes no licence or feature
     * state.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.e(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
            if (mHelper == null) return;
            if (result.isSuccess()) {
                Log.e(TAG, "Consumption successful. Provisioning.");

                Toast.makeText(getBaseContext(), "Consumption successful. Provisioning.", Toast.LENGTH_LONG).show();
            }
            Log.e(TAG, "End consumption flow.");
        }
    };
    /**
     * Created in onCreate, then disposed and set to null in onDestroy; every billing callback
     * returns early on null, so results that arrive after the activity is destroyed are dropped.
     */
    IabHelper mHelper;


    /**
     * Builds the expected code as three-digit (month × 66), then product_code, then five-digit
     * (day × 666), and compares it case-insensitively with the given code. It tries today,
     * tomorrow and the day after, returning true on the first match.
     */
    public static boolean isCodeCorrect(String code, String product_code) {
        // Rejecting other lengths first keeps the comparison cheap; with a two-character product
        // code the built string is 3 + 2 + 5 = 10 characters.
        if (code.length() != 10) return false;
        Calendar now = Calendar.getInstance();
        // Calendar months are zero-based, hence the +1. Month × 66 ranges from 66 to 792, and day
        // × 666 from 666 to 20646, so the zero padding below gives exactly 3 and 5 digits.
        int m = (now.get(Calendar.MONTH) + 1) * 66;
        int d = now.get(Calendar.DAY_OF_MONTH) * 666;
        String codeString = m + "";
        while (codeString.length() < 3) codeString = "0" + codeString;
        String codeString2 = d + "";
        while (codeString2.length() < 5) codeString2 = "0" + codeString2;
        // On 5 March with product code "11": m = 198 gives "198", d = 3330 is padded to "03330",
        // and s = "1981103330".
        String s = codeString + product_code + codeString2;
        if (s.equalsIgnoreCase(code)) return true;

        // Calendar.add rolls over month and year boundaries; from 31 January this gives 1
        // February, so m = 132 ("132") and d = 666 ("00666").
        now.add(Calendar.DAY_OF_MONTH, 1);
        m = (now.get(Calendar.MONTH) + 1) * 66;
        d = now.get(Calendar.DAY_OF_MONTH) * 666;
        codeString = m + "";
        while (codeString.length() < 3) codeString = "0" + codeString;
        codeString2 = d + "";
        while (codeString2.length() < 5) codeString2 = "0" + codeString2;
        s = codeString + product_code + codeString2;
        if (s.equalsIgnoreCase(code)) return true;

        now.add(Calendar.DAY_OF_MONTH, 1);
        m = (now.get(Calendar.MONTH) + 1) * 66;
        d = now.get(Calendar.DAY_OF_MONTH) * 666;
        codeString = m + "";
        while (codeString.length() < 3) codeString = "0" + codeString;
        codeString2 = d + "";
        while (codeString2.length() < 5) codeString2 = "0" + codeString2;
        s = codeString + product_code + codeString2;
        if (s.equalsIgnoreCase(code)) return true;
        // A code built for any date outside today and the next two days, including yesterday, is
        // rejected.
        return false;
    }

    /**
     * These wrappers only pick the product code; all date handling stays in isCodeCorrect.
     */
    public static boolean isBasicCode(String code) {
        return isCodeCorrect(code, basicCode);
    }

    public static boolean isActvationCode(String code) {
        return isCodeCorrect(code, activationCode);
    }

    public static boolean isproCode(String code) {
        return isCodeCorrect(code, proCode);
    }

    public static boolean isMqttCode(String code) {
        return isCodeCorrect(code, mqttCode);
    }

    public static boolean isModbusCode(String code) {
        return isCodeCorrect(code, modbusCode);
    }

    public static boolean isSeCode(String code) {
        return isCodeCorrect(code, seCode);
    }


    /**
     * Sets up the whole screen in one pass: the feature table, tier and add-on rows, the billing
     * helper, purchase buttons, the activation panel and back navigation. Row states depend on the
     * licence, app type and feature flags read here.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("");
        // requestWindowFeature has to come before setContentView, otherwise Android throws when
        // the feature is requested after the content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_buy);

        res = getResources();
        sku_pro_price = (TextView) findViewById(R.id.sku_pro_price);
        BT_virtuinoPro = (Button) findViewById(R.id.BT_virtuinoPro);
        RL_virtuinoPro = (RelativeLayout) findViewById(R.id.RL_virtuinoPro);
        sku_basic_price = (TextView) findViewById(R.id.sku_basic_price);
        RL_virtuinoBasic = (RelativeLayout) findViewById(R.id.RL_virtuinoBasic);
        BT_virtuinoBasic = (Button) findViewById(R.id.BT_virtuinoBasic);
        final TextView TV_tableLine1Cell1 = (TextView) findViewById(R.id.TV_tableLine1Cell1);
        final TextView TV_tableLine2Cell1 = (TextView) findViewById(R.id.TV_tableLine2Cell1);
        final TextView TV_tableLine3Cell1 = (TextView) findViewById(R.id.TV_tableLine3Cell1);
        final TextView TV_tableLine4Cell1 = (TextView) findViewById(R.id.TV_tableLine4Cell1);
        final TextView TV_tableLine1Cell2 = (TextView) findViewById(R.id.TV_tableLine1Cell2);
        final TextView TV_tableLine2Cell2 = (TextView) findViewById(R.id.TV_tableLine2Cell2);
        final TextView TV_tableLine3Cell2 = (TextView) findViewById(R.id.TV_tableLine3Cell2);
        final TextView TV_tableLine4Cell2 = (TextView) findViewById(R.id.TV_tableLine4Cell2);
        // The table needs at least four entries in both ActivityMain count arrays; column 1 shows
        // the free counts and column 2 the basic counts.
        TV_tableLine1Cell1.setText(ActivityMain.widgetAvailableCount_free[0] + "");
        TV_tableLine2Cell1.setText(ActivityMain.widgetAvailableCount_free[1] + "");
        TV_tableLine3Cell1.setText(ActivityMain.widgetAvailableCount_free[2] + "");
        TV_tableLine4Cell1.setText(ActivityMain.widgetAvailableCount_free[3] + "");
        TV_tableLine1Cell2.setText(ActivityMain.widgetAvailableCount_basic[0] + "");
        TV_tableLine2Cell2.setText(ActivityMain.widgetAvailableCount_basic[1] + "");
        TV_tableLine3Cell2.setText(ActivityMain.widgetAvailableCount_basic[2] + "");
        TV_tableLine4Cell2.setText(ActivityMain.widgetAvailableCount_basic[3] + "");
        TextView TV_windowTitle = (TextView) findViewById(R.id.TV_windowTitle);
        TV_windowTitle.setText(res.getString(R.string.buy_window_title) + " " + ActivityMain.appNameSecondPart);

        // The flags are read once here; later changes go through the enable methods, which update
        // both preferensesDB and the rows.
        boolean isMqttSupported = preferensesDB.isMqttSupported();
        boolean isModbusSupported = preferensesDB.isModbusSupported();
        boolean isWebServerSupported = preferensesDB.isWebSupported();

        sku_pro_price = (TextView) findViewById(R.id.sku_pro_price);
        BT_virtuinoPro = (Button) findViewById(R.id.BT_virtuinoPro);
        RL_virtuinoPro = (RelativeLayout) findViewById(R.id.RL_virtuinoPro);

        // Licence 1 shows pro as included and hides the basic offer; licence 2 only hides the
        // basic offer, keeping pro purchasable.
        if (ActivityMain.version_licence == 1) {
            BT_virtuinoPro.setEnabled(false);
            sku_pro_price.setText(res.getString(R.string.buy_extra_included));
            RL_virtuinoBasic.setVisibility(View.GONE);
        } else if (ActivityMain.version_licence == 2) {
            RL_virtuinoBasic.setVisibility(View.GONE);
        }

        RL_extra = (RelativeLayout) findViewById(R.id.RL_extra);
        TV_extra = (TextView) findViewById(R.id.TV_extra);
        // Tapping the header toggles the add-ons panel between shown and hidden.
        TV_extra.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (RL_extra.getVisibility() == View.GONE) RL_extra.setVisibility(View.VISIBLE);
                else RL_extra.setVisibility(View.GONE);
            }
        });


        TV_modbus_price = (TextView) findViewById(R.id.TV_modbus_price);
        TV_mqtt_price = (TextView) findViewById(R.id.TV_mqtt_price);
        TV_web_price = (TextView) findViewById(R.id.TV_web_price);
        BT_buy_modbus = (Button) findViewById(R.id.BT_buy_modbus);
        BT_buy_mqtt = (Button) findViewById(R.id.BT_buy_mqtt);
        BT_buy_web = (Button) findViewById(R.id.BT_buy_web);
        RL_modbus = (RelativeLayout) findViewById(R.id.RL_modbus);
        RL_mqtt = (RelativeLayout) findViewById(R.id.RL_mqtt);
        RL_web = (RelativeLayout) findViewById(R.id.RL_web);
        // Holds the SKUs to price: basic only at licence 0, pro unless the licence is 1, and each
        // add-on only while unsupported. It is final because the setup callback reads it later.
        final ArrayList<String> additionalSkuList = new ArrayList<String>();
        if (ActivityMain.version_licence == 0)
            additionalSkuList.add(ActivityMain.SKU_virtuino_pro_product_id_basic);
        if (ActivityMain.version_licence != 1)
            additionalSkuList.add(ActivityMain.SKU_virtuino_pro_product_id_pro);


        if (!isMqttSupported) {
            additionalSkuList.add(SKU_virtuino_mqtt_extra);
        } else {
            // For a supported feature, the row is hidden entirely when the app type is that same
            // feature; otherwise it stays visible, marked "included" with its button disabled.
            if (ActivityMain.appType == ActivityMain.APP_TYPE_MQTT) RL_mqtt.setVisibility(View.GONE);
            else {
                BT_buy_mqtt.setEnabled(false);
                TV_mqtt_price.setText(res.getString(R.string.buy_extra_included));
            }
        }


        if (!isModbusSupported) {
            additionalSkuList.add(SKU_virtuino_modbus_extra);
        } else {
            if (ActivityMain.appType == ActivityMain.APP_TYPE_MODBUS)
                RL_modbus.setVisibility(View.GONE);
            else {
                BT_buy_modbus.setEnabled(false);
                TV_modbus_price.setText(res.getString(R.string.buy_extra_included));
            }

        }

        if (!isWebServerSupported) {
            additionalSkuList.add(SKU_virtuino_web_server_extra);
        } else {

            if (ActivityMain.appType == ActivityMain.APP_TYPE_WEB) RL_web.setVisibility(View.GONE);
            else {
                BT_buy_web.setEnabled(false);
                TV_web_price.setText(res.getString(R.string.buy_extra_included));
            }
        }

        // The helper uses this public key to check purchase signatures.
        mHelper = new IabHelper(this, ActivityMain.base64EncodedPublicKey);
        mHelper.enableDebugLogging(true);
        // Setup finishes asynchronously, and the inventory query runs only after it succeeds. A
        // failure only writes the connection error into the pro price label.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    sku_pro_price.setText("Error in connecting to Play Store. Check internet connection");
                    return;
                }
                // Skips the query if onDestroy disposed the helper while setup was still pending.
                if (mHelper == null) return;
                mHelper.queryInventoryAsync(true, additionalSkuList, mQueryInvertoryFinishedListener);


            }
        });


        // Button captions combine the buy title, the app name part and the tier's component
        // string.
        BT_virtuinoPro.setText(res.getString(R.string.buy_window_title) + " " + ActivityMain.appNameSecondPart + " " + res.getString(R.string.public_pro_components));
        BT_virtuinoPro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHelper.launchPurchaseFlow(ActivityBuy.this, ActivityMain.SKU_virtuino_pro_product_id_pro, REQUEST_PURCHASE, mPurchaseFinishedListener, purchase_code);
            }
        });

        BT_virtuinoBasic.setText(res.getString(R.string.buy_window_title) + " " + ActivityMain.appNameSecondPart + " " + res.getString(R.string.public_basic_components));
        BT_virtuinoBasic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHelper.launchPurchaseFlow(ActivityBuy.this, ActivityMain.SKU_virtuino_pro_product_id_basic, REQUEST_PURCHASE, mPurchaseFinishedListener, purchase_code);
            }
        });

        // The add-on click handlers are attached only when the app type differs from that add-on's
        // type.
        if (ActivityMain.appType != ActivityMain.APP_TYPE_MQTT) {
            BT_buy_mqtt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    mHelper.launchPurchaseFlow(ActivityBuy.this, SKU_virtuino_mqtt_extra, REQUEST_PURCHASE, mPurchaseFinishedListener, purchase_code);
                }
            });
        }
        if (ActivityMain.appType != ActivityMain.APP_TYPE_WEB) {
            BT_buy_web.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // buy virtuino web
                    mHelper.launchPurchaseFlow(ActivityBuy.this, SKU_virtuino_web_server_extra, REQUEST_PURCHASE, mPurchaseFinishedListener, purchase_code);

                }
            });
        }
        if (ActivityMain.appType != ActivityMain.APP_TYPE_MODBUS) {
            BT_buy_modbus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mHelper.launchPurchaseFlow(ActivityBuy.this, SKU_virtuino_modbus_extra, REQUEST_PURCHASE, mPurchaseFinishedListener, purchase_code);
                }
            });
        }


        // Tapping the selector toggles the activation panel between shown and hidden.
        final RelativeLayout RL_activation = (RelativeLayout) findViewById(R.id.RL_activation);
        TextView TV_activationSelect = (TextView) findViewById(R.id.TV_activationSelect);
        TV_activationSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (RL_activation.getVisibility() == View.GONE) RL_activation.setVisibility(View.VISIBLE);
                else RL_activation.setVisibility(View.GONE);
            }
        });

        ET_productID = (EditText) findViewById(R.id.ET_productID);
        TV_status = (TextView) findViewById(R.id.TV_status);

        TextView TV_instructions = (TextView) findViewById(R.id.TV_instructions);
        TV_instructions.setText(Html.fromHtml(getString(R.string.instructions_activation)));
        Button BT_activate = (Button) findViewById(R.id.BT_activate);
        // Activation order: reject an empty ID, accept a local code, require a network, let the
        // user choose an account, then ask the web database who owns the product ID.
        BT_activate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ID is trimmed, so input of only spaces counts as empty.
                final String productID = ET_productID.getText().toString().trim();
                if (productID.length() == 0) {
                    PublicVoids.showToast(ActivityBuy.this, res.getString(R.string.activation_no_product_id));
                    return;
                }

                // When ActivityMain.check_buy_or_activation_code accepts the entry, the screen
                // closes without any network lookup.
                if (ActivityMain.check_buy_or_activation_code(productID)) {
                    closeActivity();
                    return;
                }

                if (!isNetworkAvailable()) { //check internet
                    PublicVoids.showToast(ActivityBuy.this, res.getString(R.string.internet_connection));
                    return;
                }

                // The chosen account name is shown in the status line and later decides whether
                // the product belongs to this user.
                new ClassSelectorAccount(ActivityBuy.this, new ClassSelectorAccount.CallbackInterface() {
                    @Override
                    public void onSelect(final String accountName) {
                        TV_status.setText(accountName);
                        ClassControllerWebdatabase.LoadProduct actionLoadProduct = new ClassControllerWebdatabase.LoadProduct(ActivityBuy.this, productID, new ClassControllerWebdatabase.RequestCallback() {
                            @Override
                            public void result(int errorCode, String message, int productCode) {
                                // errorCode 1 means the lookup worked, and message then holds the
                                // account the product is bound to; any other code means message is
                                // error text.
                                if (errorCode != 1) {
                                    TV_status.setText(message);
                                    TV_status.setTextColor(Color.RED);
                                } else if (message.length() == 0) {
                                    TV_status.setText(res.getString(R.string.product_id_available));
                                    TV_status.setTextColor(Color.parseColor("#0B610B"));     //darkGreen
                                    updateCurrentAccount(accountName, productID);
                                    activateByCoins(productCode);
                                } else {
                                    TV_status.setTextColor(Color.parseColor("#0B610B"));     //darkGreen

                                    // The owner match ignores case; when it matches, the grant is
                                    // applied again and the screen closes.
                                    if (message.equalsIgnoreCase(accountName)) {
                                        activateByCoins(productCode);
                                        TV_status.setText(res.getString(R.string.activated_already));
                                        TV_status.setTextColor(Color.parseColor("#0B610B"));     //darkGreen
                                        closeActivity();
                                    } else {
                                        // A product bound to another account grants nothing.
                                        TV_status.setText(res.getString(R.string.activated_for_another));
                                        TV_status.setTextColor(Color.RED);
                                    }
                                }
                            }
                        });
                        actionLoadProduct.execute();
                    }
                });

                TV_status.setText("");


            }
        });

        ImageView back = (ImageView) findViewById(R.id.IV_back);
        back.setOnTouchListener(PublicVoids.imageViewTouchListener);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }


    /**
     * The result goes to mHelper first so that mPurchaseFinishedListener runs. The raw extras are
     * then read again, and a grant happens only when the product ID is the reserved test ID
     * "android.test.purchased" and Security.verifyPurchase accepts the data and signature; that
     * grant enables the web server.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_PURCHASE) {
            mHelper.handleActivityResult(requestCode, resultCode, data);
            if (data == null) return;

            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            if (resultCode == RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");

                    if (sku.equals("android.test.purchased") && Security.verifyPurchase(ActivityMain.base64EncodedPublicKey, purchaseData, dataSignature)) {

                        PublicVoids.showToast(this, "sku.equals(android.test.purchased");

                        TV_web_price.setText(res.getString(R.string.buy_extra_included));
                        Toast.makeText(getBaseContext(), res.getString(R.string.buy_extra_included), Toast.LENGTH_LONG).show();
                        enableVirtuinoWebServer(1);
                        BT_buy_web.setEnabled(false);
                        TV_web_price.setText(res.getString(R.string.buy_extra_included));


                    }
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                } catch (IllegalStateException illegalStateException) {
                    illegalStateException.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Disposing releases the helper's billing connection; setting it to null makes the pending
     * callbacks return early.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
    }

    /**
     * Returns true only when the purchase's payload equals purchase_code exactly.
     */
    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        if (payload.equals(purchase_code)) return true;
        else return false;
    }

    /**
     * Maps a product code from the web database to a grant: 3 activates, 1 sets pro, 2 sets basic,
     * 11 to 13 enable Modbus, MQTT or the web server, 21 to 23 disable them, and 10 resets to
     * free. Any other code does nothing.
     */
    private void activateByCoins(int code) {

        if (code == 3) SetAppAsBuyedAct();
        else if (code == 1) SetAppAsBuyedPro();
        else if (code == 2) {
            SetAppBuyedAsBasic();
        } else if (code == 11) enableModbus(1);
        else if (code == 12) enableMQTT(1);
        else if (code == 13) enableVirtuinoWebServer(1);
        else if (code == 21) enableModbus(0);
        else if (code == 22) enableMQTT(0);
        else if (code == 23) enableVirtuinoWebServer(0);
        else if (code == 10) resetToFree();

    }

    /**
     * Clears both the licence and the activation status and disables all three add-ons, saving
     * each change through ActivityMain and preferensesDB.
     */
    public void resetToFree() {
        ActivityMain.version_licence = 0;
        ActivityMain.saveVersionLicence(ActivityMain.version_licence);   // save local
        ActivityMain.activationStatus = 0;
        ActivityMain.saveActivationStatus(0);
        enableMQTT(0);
        enableModbus(0);
        enableVirtuinoWebServer(0);
        Toast.makeText(getBaseContext(), "Reseted to Free version", Toast.LENGTH_SHORT).show();

    }

    /**
     * Unlike the basic setter, this sets licence 1 whatever the current licence is, and hides the
     * pro buy button.
     */
    public void SetAppAsBuyedPro() {

        ActivityMain.version_licence = 1;
        ActivityMain.saveVersionLicence(ActivityMain.version_licence);   // save local

        Toast.makeText(getBaseContext(), getResources().getString(R.string.buy_virtuino_pro_already_bought), Toast.LENGTH_SHORT).show();
        BT_virtuinoPro.setVisibility(View.INVISIBLE);
        sku_pro_price.setText(res.getString(R.string.buy_virtuino_pro_already_bought));


    }

    /**
     * Changes only a free (0) licence to 2, so a pro licence is never lowered by a basic purchase.
     */
    public void SetAppBuyedAsBasic() {
        if (ActivityMain.version_licence == 0) {
            ActivityMain.version_licence = 2;
            ActivityMain.saveVersionLicence(ActivityMain.version_licence);   // save local
            BT_virtuinoBasic.setVisibility(View.INVISIBLE);
            sku_basic_price.setText(res.getString(R.string.buy_virtuino_basic_already_bought));
            Toast.makeText(getBaseContext(), getResources().getString(R.string.buy_virtuino_basic_already_bought), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Sets and saves the activation status without touching the licence tier.
     */
    public void SetAppAsBuyedAct() {

        ActivityMain.activationStatus = 1;
        ActivityMain.saveActivationStatus(1);
        Toast.makeText(getBaseContext(), getResources().getString(R.string.app_name) + " is now activated", Toast.LENGTH_SHORT).show();

    }

    /**
     * A value of 1 enables the feature and any other value disables it; the value goes unchanged
     * to preferensesDB. Enabling disables the buy button, while disabling re-enables it and clears
     * the price text.
     */
    private void enableMQTT(int value) {
        if (value == 1) PublicVoids.showToast(this, "Enabled: MQTT");
        else PublicVoids.showToast(this, "Disabled: MQTT");
        preferensesDB.updateMqttSupport(value);
        if (value == 1) {
            BT_buy_mqtt.setEnabled(false);
            TV_mqtt_price.setText(res.getString(R.string.buy_extra_included));
        } else {
            BT_buy_mqtt.setEnabled(true);
            TV_mqtt_price.setText("");
        }
    }

    /**
     * Same pattern as enableMQTT, applied to the Modbus row and flag.
     */
    private void enableModbus(int value) {

        if (value == 1) PublicVoids.showToast(this, "Enabled: Modbus");
        else PublicVoids.showToast(this, "Disabled: Modbus");
        preferensesDB.updateModbusSupport(value);
        if (value == 1) {
            BT_buy_modbus.setEnabled(false);
            TV_modbus_price.setText(res.getString(R.string.buy_extra_included));
        } else {
            BT_buy_modbus.setEnabled(true);
            TV_modbus_price.setText("");
        }
    }

    /**
     * Same pattern as enableMQTT, applied to the web server row and flag.
     */
    private void enableVirtuinoWebServer(int value) {
        if (value == 1) PublicVoids.showToast(this, "Enabled: Virtuino Web Server");
        else PublicVoids.showToast(this, "Disabled: Virtuino Web Server");

        preferensesDB.updateWebSupport(value);
        if (value == 1) {
            BT_buy_web.setEnabled(false);
            TV_web_price.setText(res.getString(R.string.buy_extra_included));
        } else {
            BT_buy_web.setEnabled(true);
            TV_web_price.setText("");
        }


    }

    /**
     * Back simply finishes this screen, just like the back image.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Built when the activity object is constructed, before onCreate, and passed the activity
     * itself; onCreate and the enable methods read and write it.
     */
    ClassDatabasePreferenses preferensesDB = new ClassDatabasePreferenses(this);

    /**
     * Set the  language of app
     *
     * @param newConfig the new configuration
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Re-applies the app's chosen language after a configuration change.
        super.onConfigurationChanged(newConfig);
        ClassLocale.initLanguage(this);

    }

    private void closeActivity() {
        finish();
    }

    /**
     * Binds the product ID to the account in the web database; errorCode 1 shows the activated
     * message in green, and any other code shows the returned message in red.
     */
    private void updateCurrentAccount(String accountName, String productID) {
        ClassControllerWebdatabase.UpdateProduct uc = new ClassControllerWebdatabase.UpdateProduct(this, productID, accountName, new ClassControllerWebdatabase.RequestCallback() {
            @Override
            public void result(int errorCode, String message, int productCode) {
                if (errorCode == 1) {
                    TV_status.setTextColor(Color.parseColor("#0B610B"));     //darkGreen
                    TV_status.setText(res.getString(R.string.activated_already));
                    TV_status.setTextColor(Color.parseColor("#0B610B"));     //darkGreen

                } else {
                    TV_status.setTextColor(Color.parseColor("#FF0000"));
                    TV_status.setText(message);
                }
            }
        });
        uc.execute();
    }

    /**
     * Returns false when there is no active network, since getActiveNetworkInfo returns null then,
     * and also when a network exists but is not connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

}
