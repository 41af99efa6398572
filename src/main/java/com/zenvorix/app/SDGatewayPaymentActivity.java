/*
 * Runs an in-app checkout for one gateway invoice, identified by the gateway_token extra. It
 * fetches the invoice and payment details, lets the user pick the C2C or crypto method, and polls
 * the server until it reports the invoice paid. onCreate checks the token, then calls
 * setupListeners and loadPaymentInformation, whose background thread fills the shared string
 * fields; on the UI thread it then fills the spinner and starts the countdown. Picking a method
 * reports a payment type to the server and starts statusRunnable, which spawns a status check
 * every two seconds. The first check to see "paid" stops both runnables and runs
 * showPaymentSuccessFlow, which shows an overlay and plays a sound before opening
 * PaymentSuccessActivity.
 */
package com.zenvorix.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class SDGatewayPaymentActivity extends AppCompatActivity {
/**
 * The countdown, the status polling and the success-flow delays are all posted on this main-looper
 * handler, so onDestroy can cancel them in one call.
 */
private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView countdownText;
    /**
     * Set from the intent in onCreate; a missing or blank token ends the activity before any
     * network call.
     */
    private String gatewayToken = "";
    /**
     * These start from the intent extras (amount defaults to "0.00") and are replaced by the
     * server's values when loadPaymentInformation succeeds.
     */
    private String invoiceReference = "";
    private String amount = "";

    /**
     * Seconds left on the invoice, read from remaining_seconds; only the countdown runnable
     * decrements it.
     */
    private long remainingSeconds = 0;
    /**
     * Set true once a status check sees "paid", after which neither runnable reschedules itself;
     * startPaymentPolling resets it to false.
     */
    private boolean paymentFinished = false;
    private boolean successFlowStarted = false;
    /**
     * Keeps the delayed receipt step from opening PaymentSuccessActivity twice.
     */
    private boolean receiptOpened = false;
    /**
     * These track which panel is showing: both false on the method picker, paymentMethodSelected
     * alone for C2C, both true for crypto. The spinner listener acts only when both are true.
     */
    private boolean paymentMethodSelected = false;
    private boolean cryptoMethodSelected = false;

    /**
     * Current sound player; playSuccessSound and onDestroy release it, and its completion listener
     * nulls it.
     */
    private MediaPlayer successPlayer;

    /**
     * Ticks once a second from a successful load and shows remainingSeconds as mm:ss; for example,
     * 125 gives 125/60 = 2 and 125%60 = 5, so "02:05".
     */
    private final Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {

            if (paymentFinished || isFinishing()) {
                return;
            }

            // At zero it shows the expired text and stops rescheduling, so an invoice with no
            // remaining_seconds shows as expired at once.
            if (remainingSeconds <= 0) {
                countdownText.setText(R.string.sd_payment_expired);
                return;
            }

            long minutes = remainingSeconds / 60;
            long seconds = remainingSeconds % 60;

            countdownText.setText(
                    String.format(
                            Locale.US,
                            "%02d:%02d",
                            minutes,
                            seconds
                    )
            );

            // The decrement comes after display, so 1 shows "00:01" and the next tick shows the
            // expired text rather than "00:00".
            remainingSeconds--;
            handler.postDelayed(this, 1000);
        }
    };

    private TextView invoiceText;
    private TextView amountText;
    private TextView paymentStatusText;
    private TextView paymentNoteText;

    private TextView binanceUidText;
    private TextView walletText;
    private TextView selectedNetworkText;
    private TextView cryptoAmountLine;
    private TextView cryptoNetworkLine;

    private LinearLayout paymentStatusCard;

    private ImageView binanceQrImage;
    private ImageView walletQrImage;

    private Button copyNoteButton;
    private Button copyUidButton;
    private Button copyWalletButton;
    private Button backFromC2cButton;
    private Button backFromCryptoButton;
    private Spinner networkSpinner;

    private LinearLayout successOverlay;
    private LinearLayout methodSelectionContent;
    private LinearLayout c2cContent;
    private LinearLayout cryptoContent;
    private ProgressBar verifySpinner;
    private TextView verifyTitle;
    private TextView verifySubtitle;
    private TextView successCheck;
    private TextView successTitle;
    private TextView successSubtitle;

    /**
     * Payment details from the server; they stay empty if loading fails, and copyToClipboard
     * ignores empty values. Both wallets are kept even when their network is disabled.
     */
    private String paymentNote = "";
    private String binanceUid = "";
    private String binanceQrUrl = "";
    private String bep20Wallet = "";
    private String trc20Wallet = "";

    /**
     * Starts a status check every 2000 ms until a check reports paid, the activity finishes, or
     * showPaymentMethodSelection removes it. Each check runs on its own thread with 8 s timeouts,
     * so a slow request can overlap the next one.
     */
    private final Runnable statusRunnable = new Runnable() {
        @Override
        public void run() {
            if (paymentFinished || isFinishing()) {
                return;
            }

            checkPaymentStatus();
            handler.postDelayed(this, 2000);
        }
    };

    private LinearLayout c2cMethodCard;
    private LinearLayout cryptoMethodCard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LanguageManager.applySavedLanguage(this);

        setContentView(R.layout.activity_sd_gateway_payment);

        SystemBarsHelper.apply(
                this,
                findViewById(R.id.sdGatewayRoot)
        );
        LanguageManager.applyLayoutDirection(this);

        View contentRoot = findViewById(android.R.id.content);

        // The content root is set to RTL for Arabic and LTR otherwise.
        if (LanguageManager.isArabic(this)) {
            contentRoot.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            contentRoot.setTextDirection(View.TEXT_DIRECTION_RTL);
        } else {
            contentRoot.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            contentRoot.setTextDirection(View.TEXT_DIRECTION_LTR);
        }

        invoiceText = findViewById(R.id.sdInvoiceText);
        amountText = findViewById(R.id.sdAmountText);
        countdownText = findViewById(R.id.sdCountdownText);
        paymentStatusText = findViewById(R.id.sdPaymentStatusText);
        successOverlay = findViewById(R.id.sdSuccessOverlay);
        verifySpinner = findViewById(R.id.sdVerifySpinner);
        verifyTitle = findViewById(R.id.sdVerifyTitle);
        verifySubtitle = findViewById(R.id.sdVerifySubtitle);
        successCheck = findViewById(R.id.sdSuccessCheck);
        successTitle = findViewById(R.id.sdSuccessTitle);
        successSubtitle = findViewById(R.id.sdSuccessSubtitle);
        paymentStatusCard = findViewById(R.id.sdPaymentStatusCard);
        methodSelectionContent = findViewById(R.id.sdMethodSelectionContent);
        c2cContent = findViewById(R.id.sdC2cContent);
        cryptoContent = findViewById(R.id.sdCryptoContent);
        c2cMethodCard = findViewById(R.id.sdC2cMethodCard);
        cryptoMethodCard = findViewById(R.id.sdCryptoMethodCard);

        paymentNoteText = findViewById(R.id.sdPaymentNoteText);
        binanceUidText = findViewById(R.id.sdBinanceUidText);
        walletText = findViewById(R.id.sdWalletText);
        selectedNetworkText = findViewById(R.id.sdSelectedNetworkText);
        cryptoAmountLine = findViewById(R.id.sdCryptoAmountLine);
        cryptoNetworkLine = findViewById(R.id.sdCryptoNetworkLine);

        binanceQrImage = findViewById(R.id.sdBinanceQrImage);
        walletQrImage = findViewById(R.id.sdWalletQrImage);

        copyNoteButton = findViewById(R.id.sdCopyNoteButton);
        copyUidButton = findViewById(R.id.sdCopyUidButton);
        copyWalletButton = findViewById(R.id.sdCopyWalletButton);
            backFromC2cButton = findViewById(R.id.sdBackFromC2cButton);
            backFromCryptoButton = findViewById(R.id.sdBackFromCryptoButton);
        networkSpinner = findViewById(R.id.sdNetworkSpinner);

        gatewayToken = getIntent().getStringExtra("gateway_token");
        invoiceReference = getIntent().getStringExtra("invoice_reference");
        amount = getIntent().getStringExtra("amount");

        // Without a token nothing can be fetched or polled, so the screen closes, and the return
        // skips listener setup and loading.
        if (gatewayToken == null || gatewayToken.trim().isEmpty()) {
            Toast.makeText(this, getString(R.string.sd_invalid_token), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        if (invoiceReference == null) {
            invoiceReference = "";
        }

        if (amount == null) {
            amount = "0.00";
        }

        // Shown at once from the intent, then overwritten when the server data arrives.
        invoiceText.setText("#" + invoiceReference);
        amountText.setText(amount + " USDT");

        // Listeners are set before loading, so a method can be picked before the details arrive;
        // the crypto panel then has an empty spinner and updateCryptoNetwork returns early.
        setupListeners();
        loadPaymentInformation();
    }

    private void setupListeners() {

            // Picking C2C hides the picker and the crypto panel, shows the C2C panel and the
            // status card, reports "C2C" to the server and restarts polling.
            c2cMethodCard.setOnClickListener(v -> {
                paymentMethodSelected = true;
                cryptoMethodSelected = false;

                methodSelectionContent.setVisibility(View.GONE);
                cryptoContent.setVisibility(View.GONE);
                c2cContent.setVisibility(View.VISIBLE);

                paymentStatusCard.setVisibility(View.VISIBLE);

                selectPaymentType("C2C");
                startPaymentPolling();
            });

            // Picking crypto does not report a generic type: updateCryptoNetwork reports the
            // spinner's network, so the server receives "BEP20" or "TRC20", and nothing at all if
            // no network is listed.
            cryptoMethodCard.setOnClickListener(v -> {
                paymentMethodSelected = true;
                cryptoMethodSelected = true;

                methodSelectionContent.setVisibility(View.GONE);
                c2cContent.setVisibility(View.GONE);
                cryptoContent.setVisibility(View.VISIBLE);

                paymentStatusCard.setVisibility(View.VISIBLE);

                updateCryptoNetwork();
                startPaymentPolling();
            });

            // Both back buttons return to the picker, which also stops polling.
            backFromC2cButton.setOnClickListener(v -> {
                showPaymentMethodSelection();
            });

            backFromCryptoButton.setOnClickListener(v -> {
                showPaymentMethodSelection();
            });

        copyNoteButton.setOnClickListener(v ->
                copyToClipboard(
                        getString(R.string.sd_clip_payment_note),
                        paymentNote
                )
        );

        copyUidButton.setOnClickListener(v ->
                copyToClipboard(
                        getString(R.string.sd_clip_binance_uid),
                        binanceUid
                )
        );

        // Reads the text view rather than a field, so this copies whichever network's wallet
        // updateCryptoNetwork last displayed.
        copyWalletButton.setOnClickListener(v ->
                copyToClipboard(
                        getString(R.string.sd_clip_wallet_address),
                        walletText.getText().toString().trim()
                )
        );

        // Setting the adapter in loadPaymentInformation also fires onItemSelected for the first
        // item. The check below keeps that call, and any later change, from reporting a network
        // unless the crypto panel is open.
        networkSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(
                            AdapterView<?> parent,
                            View view,
                            int position,
                            long id
                    ) {
                    if (paymentMethodSelected && cryptoMethodSelected) {
                        updateCryptoNetwork();
                    }
                    }

                    @Override
                    public void onNothingSelected(
                            AdapterView<?> parent
                    ) {
                    }
                }
        );
    }

    /**
     * Fetches the invoice once on a background thread and applies it on the UI thread. Every
     * failure ends in a toast with the exception message or the load-failed text, and then the
     * countdown never starts. Failures include a false success flag, a missing required object, a
     * timeout or bad JSON.
     */
    private void loadPaymentInformation() {

        new Thread(() -> {

            try {

                // The token is URL-encoded into the query string of mobile_payment.php under the
                // configured base URL.
                String apiUrl =
                        getString(R.string.sd_gateway_base_url) + "mobile_payment.php"
                                + "?token="
                                + URLEncoder.encode(gatewayToken, "UTF-8");

                URL url = new URL(apiUrl);
                HttpURLConnection connection =
                        (HttpURLConnection) url.openConnection();

                connection.setRequestMethod("GET");
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(15000);

                InputStream inputStream = connection.getInputStream();
                StringBuilder responseBuilder = new StringBuilder();

                BufferedReader reader =
                        new BufferedReader(new InputStreamReader(inputStream));

                String line;

                // Lines are joined without separators, which is enough for JSON parsing.
                while ((line = reader.readLine()) != null) {
                    responseBuilder.append(line);
                }

                reader.close();
                inputStream.close();
                connection.disconnect();

                JSONObject response =
                        new JSONObject(responseBuilder.toString());

                // A false or absent success flag becomes an exception carrying the server's
                // message, so it reaches the same toast as network errors.
                if (!response.optBoolean("success", false)) {

                    String message =
                            response.optString(
                                    "message",
                                    getString(R.string.sd_load_failed)
                            );

                    throw new Exception(message);
                }

                // getJSONObject throws when invoice, methods, c2c, crypto, networks, BEP20 or
                // TRC20 is missing, so the whole load fails rather than showing partial data.
                JSONObject invoice =
                        response.getJSONObject("invoice");

                // optString falls back to the intent values when the server omits these keys.
                invoiceReference =
                        invoice.optString(
                                "invoice_id",
                                invoiceReference
                        );

                amount =
                        invoice.optString(
                                "amount",
                                amount
                        );

                // A missing value gives 0, which makes the first countdown tick show the expired
                // text.
                remainingSeconds =
                        invoice.optLong(
                                "remaining_seconds",
                                0
                        );

                JSONObject methods =
                        response.getJSONObject("methods");

                JSONObject c2c =
                        methods.getJSONObject("c2c");

                paymentNote =
                        c2c.optString("note", "");

                binanceUid =
                        c2c.optString("binance_uid", "");

                binanceQrUrl =
                        c2c.optString("qr_url", "");

                JSONObject crypto =
                        methods.getJSONObject("crypto");

                JSONObject networks =
                        crypto.getJSONObject("networks");

                JSONObject bep20 =
                        networks.getJSONObject("BEP20");

                JSONObject trc20 =
                        networks.getJSONObject("TRC20");

                bep20Wallet =
                        bep20.optString("wallet", "");

                trc20Wallet =
                        trc20.optString("wallet", "");

                // Only enabled networks are listed, BEP20 first; with neither enabled the spinner
                // stays empty and crypto selection changes nothing.
                ArrayList<String> networksList =
                        new ArrayList<>();

                if (bep20.optBoolean("enabled", false)) {
                    networksList.add("BEP20");
                }

                if (trc20.optBoolean("enabled", false)) {
                    networksList.add("TRC20");
                }

                // Views are filled on the UI thread from the fields this thread wrote just above.
                runOnUiThread(() -> {

                    invoiceText.setText("#" + invoiceReference);

                    amountText.setText(amount + " USDT");

                    paymentNoteText.setText(paymentNote);

                    binanceUidText.setText(binanceUid);

                    // This anonymous adapter restyles the closed spinner row and each dropdown
                    // row; dropdown rows get larger padding and a 58 dp minimum height.
                    ArrayAdapter<String> adapter =
                            new ArrayAdapter<String>(
                                    this,
                                    android.R.layout.simple_spinner_item,
                                    networksList
                            ) {
                                @Override
                                public View getView(
                                        int position,
                                        View convertView,
                                        ViewGroup parent
                                ) {
                                    TextView textView =
                                            (TextView) super.getView(
                                                    position,
                                                    convertView,
                                                    parent
                                            );

                                    textView.setTextColor(
                                            getColor(R.color.text_primary)
                                    );

                                    textView.setTextSize(16);
                                    textView.setTypeface(null, Typeface.BOLD);
                                    textView.setPadding(
                                            dp(16),
                                            0,
                                            dp(16),
                                            0
                                    );
                                    textView.setGravity(Gravity.CENTER_VERTICAL);

                                    return textView;
                                }

                                @Override
                                public View getDropDownView(
                                        int position,
                                        View convertView,
                                        ViewGroup parent
                                ) {
                                    TextView textView =
                                            (TextView) super.getDropDownView(
                                                    position,
                                                    convertView,
                                                    parent
                                            );

                                    textView.setTextColor(
                                            getColor(R.color.text_primary)
                                    );

                                    textView.setTextSize(16);
                                    textView.setTypeface(null, Typeface.BOLD);
                                    textView.setPadding(
                                            dp(18),
                                            dp(14),
                                            dp(18),
                                            dp(14)
                                    );
                                    textView.setMinHeight(dp(58));
                                    textView.setGravity(Gravity.CENTER_VERTICAL);

                                    return textView;
                                }
                            };

                    adapter.setDropDownViewResource(
                            android.R.layout.simple_spinner_item
                    );

                    networkSpinner.setAdapter(adapter);

                    // The QR image is fetched only when the server sent a URL.
                    if (!binanceQrUrl.isEmpty()) {
                        loadImage(
                                binanceQrUrl,
                                binanceQrImage
                        );
                    }
                    // The countdown starts only after a successful load, from the
                    // remaining_seconds just read.
                    handler.post(countdownRunnable);
                });

            } catch (Exception exception) {

                runOnUiThread(() ->
                        Toast.makeText(
                                this,
                                exception.getMessage() == null
                                        ? getString(R.string.sd_load_failed)
                                        : exception.getMessage(),
                                Toast.LENGTH_LONG
                        ).show()
                );
            }

        }).start();
    }

    /**
     * Reads the spinner's network, shows its wallet, the amount and the network instructions,
     * loads the wallet QR and reports the network as the payment type. Any name other than "TRC20"
     * is treated as BEP20, so the shown network, the wallet and the reported type agree.
     */
    private void updateCryptoNetwork() {

        // Returns with no change when the spinner has no items, for example before loading
        // finishes or when no network is enabled.
        if (
                networkSpinner == null
                        || networkSpinner.getSelectedItem() == null
        ) {
            return;
        }

        String networkName =
                networkSpinner.getSelectedItem().toString();

        String wallet;

        if (networkName.equals("TRC20")) {
            wallet = trc20Wallet;
        } else {
            networkName = "BEP20";
            wallet = bep20Wallet;
        }

        walletText.setText(wallet);

        selectedNetworkText.setText(networkName);

        cryptoAmountLine.setText(
                getString(R.string.sd_send_exactly, amount)
        );

        cryptoNetworkLine.setText(
                getString(R.string.sd_use_network_only, networkName)
        );

        // A blank wallet clears the QR instead of requesting one.
        loadQrForWallet(wallet);

        selectPaymentType(networkName);
    }

    /**
     * Posts the token and the chosen type as a form body to mobile_select_method.php on a
     * background thread. The reply is ignored and any error is swallowed, so the UI never waits on
     * or learns the outcome.
     */
    private void selectPaymentType(String paymentType) {

        new Thread(() -> {

            try {

                URL url =
                        new URL(
                                getString(R.string.sd_gateway_base_url) + "mobile_select_method.php"
                        );

                HttpURLConnection connection =
                        (HttpURLConnection) url.openConnection();

                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(15000);

                String postData =
                        "token="
                                + URLEncoder.encode(gatewayToken, "UTF-8")
                                + "&payment_type="
                                + URLEncoder.encode(paymentType, "UTF-8");

                connection.setRequestProperty(
                        "Content-Type",
                        "application/x-www-form-urlencoded"
                );

                OutputStream outputStream =
                        connection.getOutputStream();

                outputStream.write(
                        postData.getBytes(StandardCharsets.UTF_8)
                );

                outputStream.flush();
                outputStream.close();

                // Reading the response code makes the request complete before the connection is
                // closed.
                connection.getResponseCode();
                connection.disconnect();

            } catch (Exception ignored) {
            }

        }).start();
    }

    /**
     * One status poll: GETs check_status.php with the encoded token and acts only when status
     * equals "paid", ignoring case. Any other status, an error or bad JSON leaves polling to go
     * on.
     */
    private void checkPaymentStatus() {

        new Thread(() -> {

            try {

                URL url =
                        new URL(
                                getString(R.string.sd_gateway_base_url) + "check_status.php"
                                        + "?token="
                                        + URLEncoder.encode(gatewayToken, "UTF-8")
                        );

                HttpURLConnection connection =
                        (HttpURLConnection) url.openConnection();

                connection.setRequestMethod("GET");
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);

                InputStream inputStream =
                        connection.getInputStream();

                BufferedReader reader =
                        new BufferedReader(
                                new InputStreamReader(inputStream)
                        );

                StringBuilder response =
                        new StringBuilder();

                String line;

                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }

                reader.close();
                inputStream.close();
                connection.disconnect();

                JSONObject result =
                        new JSONObject(
                                response.toString()
                        );

                String status =
                        result.optString("status", "");

                if (status.equalsIgnoreCase("paid")) {

                    // Status threads can overlap, so the check and set of successFlowStarted
                    // happen under one lock. Only the first thread that sees "paid" goes on. The
                    // lock is the activity, shared by all threads from this call site.
                    synchronized (this) {

                        if (successFlowStarted) {
                            return;
                        }

                        successFlowStarted = true;
                        paymentFinished = true;
                    }

                    // Pending ticks are removed here; paymentFinished alone would stop them only
                    // on their next run.
                    handler.removeCallbacks(statusRunnable);
                    handler.removeCallbacks(countdownRunnable);

                    runOnUiThread(() -> {
                        showPaymentSuccessFlow();
                    });
                }

            } catch (Exception ignored) {
            }

        }).start();
    }

    /**
     * Downloads and decodes an image off the main thread. On any failure the view keeps its
     * previous image. An undecodable body gives a null bitmap, which clears the view. The view is
     * tagged with the last image asked for, so an earlier download that ends later is dropped.
     */
    private void loadImage(
            String imageUrl,
            ImageView imageView
    ) {

        imageView.setTag(imageUrl);

        new Thread(() -> {

            try {

                URL url =
                        new URL(imageUrl);

                HttpURLConnection connection =
                        (HttpURLConnection) url.openConnection();

                connection.setConnectTimeout(10000);
                connection.setReadTimeout(15000);

                InputStream inputStream =
                        connection.getInputStream();

                Bitmap bitmap =
                        BitmapFactory.decodeStream(
                                inputStream
                        );

                inputStream.close();
                connection.disconnect();

                runOnUiThread(() -> {
                    if (imageUrl.equals(imageView.getTag())) {
                        imageView.setImageBitmap(bitmap);
                    }
                });

            } catch (Exception ignored) {
            }

        }).start();
    }

    /**
     * Builds a QR image URL from the configured base, a fixed 250x250 size and the URL-encoded
     * wallet, then loads it into walletQrImage.
     */
    private void loadQrForWallet(String wallet) {

        // The tag is cleared too, so a QR download still in flight for an earlier wallet fails the
        // tag check and is not shown.
        if (wallet == null || wallet.trim().isEmpty()) {
            walletQrImage.setTag(null);
            walletQrImage.setImageDrawable(null);
            return;
        }

        try {

            String qrUrl =
                    getString(R.string.qr_image_base_url) + "v1/create-qr-code/"
                            + "?size=250x250&data="
                            + URLEncoder.encode(wallet, "UTF-8");

            loadImage(
                    qrUrl,
                    walletQrImage
            );

        } catch (Exception ignored) {
        }
    }

    /**
     * Copies a non-blank value under the given label and toasts that label; null or blank values
     * are ignored with no message.
     */
    private void copyToClipboard(
            String label,
            String value
    ) {

        if (value == null || value.trim().isEmpty()) {
            return;
        }

        ClipboardManager clipboard =
                (ClipboardManager) getSystemService(
                        Context.CLIPBOARD_SERVICE
                );

        ClipData clip =
                ClipData.newPlainText(
                        label,
                        value
                );

        clipboard.setPrimaryClip(clip);

        Toast.makeText(
                this,
                getString(
                        R.string.sd_copied_format,
                        label
                ),
                Toast.LENGTH_SHORT
        ).show();
    }

    @Override
    protected void onDestroy() {
        // This removes the two named runnables and the success-flow steps still queued, so none
        // runs on a finished activity.
        handler.removeCallbacksAndMessages(null);

        // Releasing here covers an activity that ends before the sound completes.
        if (successPlayer != null) {
            try {
                successPlayer.release();
            } catch (Exception ignored) {
            }

            successPlayer = null;
        }

        super.onDestroy();
    }

    /**
     * Runs on the UI thread after a paid status. The overlay first shows the verifying state; 900
     * ms later it switches to the check mark with a 450 ms scale-and-fade and the sound. 3000 ms
     * after that it opens the receipt and finishes, about 3.9 s in all.
     */
    private void showPaymentSuccessFlow() {

        handler.removeCallbacks(statusRunnable);
        handler.removeCallbacks(countdownRunnable);

        successOverlay.setVisibility(View.VISIBLE);

        verifySpinner.setVisibility(View.VISIBLE);
        verifyTitle.setVisibility(View.VISIBLE);
        verifySubtitle.setVisibility(View.VISIBLE);

        successCheck.setVisibility(View.GONE);
        successTitle.setVisibility(View.GONE);
        successSubtitle.setVisibility(View.GONE);

        handler.postDelayed(() -> {

            verifySpinner.setVisibility(View.GONE);
            verifyTitle.setVisibility(View.GONE);
            verifySubtitle.setVisibility(View.GONE);

            successCheck.setVisibility(View.VISIBLE);
            successTitle.setVisibility(View.VISIBLE);
            successSubtitle.setVisibility(View.VISIBLE);

            // The check mark starts at 40% size and fully transparent, then grows to full size and
            // opacity.
            successCheck.setScaleX(0.4f);
            successCheck.setScaleY(0.4f);
            successCheck.setAlpha(0f);

            successCheck.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .alpha(1f)
                    .setDuration(450)
                    .start();

            playSuccessSound();

            handler.postDelayed(() -> {

                // receiptOpened keeps a second run of this delayed step from opening another
                // receipt.
                if (receiptOpened) {
                    return;
                }

                receiptOpened = true;

                Intent receiptIntent = new Intent(
                        SDGatewayPaymentActivity.this,
                        PaymentSuccessActivity.class
                );

                // The server-updated reference and amount are passed on; the gateway name is
                // fixed, so the receipt's default gateway text is not used from here.
                receiptIntent.putExtra("invoice_reference", invoiceReference);
                receiptIntent.putExtra("amount", amount);
                receiptIntent.putExtra(
                        "gateway_name",
                        "SD Gateway"
                );

                // If a PaymentSuccessActivity is already in the task, these flags clear the
                // activities above it and reuse that instance; finish() removes this checkout from
                // the back stack.
                receiptIntent.addFlags(

                        Intent.FLAG_ACTIVITY_CLEAR_TOP

                                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                );

                startActivity(receiptIntent);
                finish();

            }, 3000);

        }, 900);
    }

    /**
     * Releases any previous player before creating a new one, so repeated calls never keep two
     * players.
     */
    private void playSuccessSound() {

        try {

            if (successPlayer != null) {

                try {
                    successPlayer.release();
                } catch (Exception ignored) {
                }

                successPlayer = null;
            }

            successPlayer = MediaPlayer.create(
                    this,
                    R.raw.success_bell
            );

            // MediaPlayer.create returns null when the sound cannot be prepared, and then nothing
            // plays.
            if (successPlayer == null) {
                return;
            }

            successPlayer.setOnCompletionListener(mp -> {

                try {
                    mp.release();
                } catch (Exception ignored) {
                }

                // The field is cleared only if it still holds this player, so a newer player
                // created since is kept.
                if (successPlayer == mp) {
                    successPlayer = null;
                }
            });

            successPlayer.start();

        } catch (Exception ignored) {
        }
    }

    /**
     * Removing first keeps at most one status chain scheduled even when a method is picked again;
     * the first check runs after 1000 ms.
     */
    private void startPaymentPolling() {
        handler.removeCallbacks(statusRunnable);
        // Reset so that statusRunnable does not return at once on its first run.
        paymentFinished = false;
        handler.postDelayed(statusRunnable, 1000);
    }

    /**
     * Converts dp to pixels, rounding to the nearest by adding 0.5; at density 2.625, dp(14) is
     * 36.75 + 0.5 = 37.25, giving 37.
     */
    private int dp(int value) {
        return (int) (
                value * getResources()
                        .getDisplayMetrics()
                        .density + 0.5f
        );
    }

    /**
     * Returns to the method picker and stops status polling. The countdown keeps running, and a
     * payment type already sent to the server is not withdrawn.
     */
    private void showPaymentMethodSelection() {
        paymentMethodSelected = false;
        cryptoMethodSelected = false;

        handler.removeCallbacks(statusRunnable);

        paymentStatusCard.setVisibility(View.GONE);

        c2cContent.setVisibility(View.GONE);
        cryptoContent.setVisibility(View.GONE);

        methodSelectionContent.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {

        // Back is ignored while the success overlay is up, so the handoff to the receipt cannot be
        // interrupted.
        if (successOverlay.getVisibility() == View.VISIBLE) {
            return;
        }

        // From a method panel, back returns to the picker; back leaves the activity only from the
        // picker.
        if (
                paymentMethodSelected
                        || c2cContent.getVisibility() == View.VISIBLE
                        || cryptoContent.getVisibility() == View.VISIBLE
        ) {
            showPaymentMethodSelection();
            return;
        }

        super.onBackPressed();
    }
}
