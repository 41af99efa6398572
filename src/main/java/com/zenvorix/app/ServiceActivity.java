/*
 * Loads one service from the server, builds its order form from a server-supplied field list,
 * checks the input and posts the order. onCreate fetches the service on a worker thread, then on
 * the UI thread shows the info HTML in a self-sizing WebView and calls renderOrderFields, which
 * fills formFields. The continue button runs validateForm and then submitOrder, which opens
 * OrderSuccessActivity or shows a toast. When the service sets chimera_verification_required, the
 * continue button stays disabled until a chimera_init call, a dialog WebView and chimera_check
 * calls set chimeraVerified. Editing a username field clears that state again.
 */
package com.zenvorix.app;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceActivity extends AppCompatActivity {
  private ScrollView serviceScrollView;

  private WebView serviceWeb;
  private TextView totalPriceView;
  private LinearLayout serviceInfoSection;
  private LinearLayout fieldsContainer;
  private TextView fieldsHint;
  private CheckBox acceptTermsCheck;
  private Button continueButton;
  private View orderLoadingOverlay;

  /**
   * One entry per rendered input, in display order. renderOrderFields rebuilds it, and
   * validateForm, submitOrder, getChimeraUsernameFromForm and the reverse scan that sets the DONE
   * action all read it.
   */
  private final List<FormField> formFields = new ArrayList<>();

  /**
   * Taken from the service_id extra, where 0 means the extra was absent. submitOrder and
   * startChimeraVerification both refuse any value of 0 or below.
   */
  private int currentServiceId = 0;
  private int currentServerType = 0;
  private String currentServiceName = "";
  /**
   * Blocks a second submitOrder while a place_order request is running. It is set before the
   * worker thread starts and cleared in every UI-thread outcome: session expired, success, failure
   * and exception.
   */
  private boolean orderSubmitting = false;

  /**
   * chimeraVerificationRequired comes from the service reply and is set before renderOrderFields
   * reads it. chimeraVerificationStarted becomes true once chimera_init returns a hash and a
   * redirect URL. chimeraVerified is set to true only in completeChimeraVerification.
   * chimeraCheckRunning allows only one chimera_check call at a time.
   */
  private boolean chimeraVerificationRequired = false;
  private boolean chimeraVerified = false;
  private boolean chimeraVerificationStarted = false;
  private boolean chimeraCheckRunning = false;
  /**
   * Holds the hash from chimera_init. It is sent with every chimera_check call and with the order
   * when verification is required. Check replies whose captured hash no longer equals this value
   * are dropped.
   */
  private String chimeraVerificationHash = "";
  private String chimeraUsername = "";
  private Button chimeraVerifyButton;

  private TextView chimeraVerificationStatus;
  private WebView chimeraWebView;
  private Dialog chimeraDialog;

  /**
   * Parsed from the service price. It feeds the meta line, the initial total and updateTotalPrice.
   */
  private double currentUnitPrice = 0.0d;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Called before setContentView, so the layout is inflated after the saved language has been
    // applied.
    LanguageManager.applySavedLanguage(this);
    setContentView(R.layout.activity_service);
    SystemBarsHelper.apply(this, findViewById(R.id.serviceRoot));
    LanguageManager.applyLayoutDirection(this);

    // Both extras default to 0 when missing.
    int serviceId = getIntent().getIntExtra("service_id", 0);
    int serverType = getIntent().getIntExtra("server_type", 0);
    currentServiceId = serviceId;
    currentServerType = serverType;

    TextView title = findViewById(R.id.serviceTitle);
    TextView meta = findViewById(R.id.serviceMeta);
    serviceWeb = findViewById(R.id.serviceWeb);
    serviceInfoSection = findViewById(R.id.serviceInfoSection);
    serviceScrollView = findViewById(R.id.serviceScrollView);
    fieldsContainer = findViewById(R.id.fieldsContainer);
    fieldsHint = findViewById(R.id.fieldsHint);
    acceptTermsCheck = findViewById(R.id.acceptTermsCheck);
    continueButton = findViewById(R.id.continueOrderButton);
    orderLoadingOverlay = findViewById(R.id.orderLoadingOverlay);

    // The page background is transparent so the info blends into the screen. Scrollbars are off
    // because the view is later sized to its full content height.
    serviceWeb.setBackgroundColor(Color.TRANSPARENT);
    serviceWeb.setVerticalScrollBarEnabled(false);
    serviceWeb.setHorizontalScrollBarEnabled(false);
    serviceWeb.setOverScrollMode(View.OVER_SCROLL_NEVER);
    // JavaScript has to stay on: onPageFinished uses evaluateJavascript both to disable image
    // links and to measure the page height.
    serviceWeb.getSettings().setJavaScriptEnabled(true);
    serviceWeb.getSettings().setDomStorageEnabled(false);

    // The button stays disabled until renderOrderFields has run. That method enables it unless
    // verification is required.
    continueButton.setEnabled(false);
    continueButton.setAlpha(0.55f);

    // The network call runs off the main thread. Every view change is posted back through
    // runOnUiThread.
    new Thread(() -> {
      try {
        JSONObject res = Api.request(this,
                "service.php?server=" + serverType + "&id=" + serviceId);

        // A reply without success=true becomes an exception, so its message ends up in the meta
        // line through the catch block below.
        if (!res.optBoolean("success", false)) {
          throw new Exception(res.optString("message", "Could not load service"));
        }

        JSONObject service = res.getJSONObject("service");
        JSONArray orderFields = service.optJSONArray("order_fields");

        String name = service.optString("name", getString(R.string.service_details));
        currentServiceName = name == null ? "" : name.trim();
        String price = service.optString("price", "0.000");
        // "$1.500" loses the "$" and parses to 1.5. A price that cannot be parsed becomes 0.0,
        // which formatPrice shows as "0$".
        try {
          currentUnitPrice = Double.parseDouble(price.replace("$", "").trim());
        } catch (Exception ignored) {
          currentUnitPrice = 0.0d;
        }
        String deliveryTime = service.optString("delivery_time", "");
        String info = service.optString("info", "");
        final String html = info == null ? "" : info.trim();
        // Computed here so that the UI-thread block only has to branch on a boolean.
        final boolean hasRealServiceInfo = hasRealServiceInfo(html);
        final boolean acceptTerms = service.optBoolean("accept_terms", false);
        final boolean requiresChimeraVerification =
                service.optBoolean("chimera_verification_required", false);

        runOnUiThread(() -> {
          title.setText(name);
          // Shows the formatted unit price, then, only when delivery_time is not empty, a bullet
          // separator and the delivery text passed through DeliveryTimeTranslator.
          meta.setText(formatPrice(currentUnitPrice)
                  + (deliveryTime.isEmpty()
                  ? ""
                  : "  •  " + DeliveryTimeTranslator.translate(this, deliveryTime)));

          if (hasRealServiceInfo) {
            serviceInfoSection.setVisibility(View.VISIBLE);

            // Wraps the server fragment in a full page. Theme colours lose their alpha through
            // 0xFFFFFF & colour and are printed as six hex digits, so 0xFF8A8A8A becomes
            // "#8A8A8A". Images and tables are capped at 100% width so nothing overflows the
            // view's width.
            String htmlData = "<!DOCTYPE html><html><head>"
                    + "<meta name='viewport' content='width=device-width,"
                    + "initial-scale=1.0,maximum-scale=1.0,user-scalable=no'>"
                    + "<style>"
                    + "html,body{margin:0;padding:0;background:transparent;"
                    + "color:" + String.format("#%06X",
                    (0xFFFFFF & getColor(R.color.text_secondary)))
                    + ";font-family:Arial,sans-serif;font-size:14px;"
                    + "line-height:1.55;overflow:hidden;}"
                    + "body{padding:0;}"
                    + "img{display:block;pointer-events:none;user-select:none;"
                    + "-webkit-user-select:none;max-width:100% !important;"
                    + "height:auto !important;margin:10px auto;border-radius:8px;}"
                    + "table{width:100% !important;max-width:100% !important;"
                    + "border-collapse:collapse;}"
                    + "td,th{max-width:100%;word-break:break-word;}"
                    + "p{margin-top:6px;margin-bottom:10px;}"
                    + "a{color:" + String.format("#%06X",
                    (0xFFFFFF & getColor(R.color.accent)))
                    + ";word-break:break-all;}"
                    + "*{box-sizing:border-box;}"
                    + "</style></head><body>"
                    + html
                    + "</body></html>";

            // Link taps never navigate inside the info view. Each URL is handed to an ACTION_VIEW
            // intent, and returning true cancels the in-view load. When no app can open the link,
            // startActivity throws and a toast is shown instead.
            serviceWeb.setWebViewClient(new WebViewClient() {
              @Override
              public boolean shouldOverrideUrlLoading(
                      WebView view,
                      WebResourceRequest request
              ) {
                try {
                  Intent browserIntent = new Intent(
                          Intent.ACTION_VIEW,
                          request.getUrl()
                  );

                  startActivity(browserIntent);
                } catch (Exception e) {
                  Toast.makeText(
                          ServiceActivity.this,
                          getString(R.string.service_open_link_failed),
                          Toast.LENGTH_SHORT
                  ).show();
                }

                return true;
              }

              // The older String-based overload does the same thing, for platforms that call it
              // instead of the request-based one.
              @Override
              public boolean shouldOverrideUrlLoading(
                      WebView view,
                      String url
              ) {
                try {
                  Intent browserIntent = new Intent(
                          Intent.ACTION_VIEW,
                          android.net.Uri.parse(url)
                  );

                  startActivity(browserIntent);
                } catch (Exception e) {
                  Toast.makeText(
                          ServiceActivity.this,
                          getString(R.string.service_open_link_failed),
                          Toast.LENGTH_SHORT
                  ).show();
                }

                return true;
              }

              @Override
              public void onPageFinished(WebView view, String url) {
                // Both scripts run only after the page has loaded, so the images exist and
                // scrollHeight reflects the final content.
                super.onPageFinished(view, url);

                // Make images non-clickable, including images wrapped in links
                view.evaluateJavascript(
                        "(function(){"
                                + "var imgs=document.getElementsByTagName('img');"
                                + "for(var i=0;i<imgs.length;i++){"
                                + "imgs[i].style.pointerEvents='none';"
                                + "imgs[i].onclick=null;"
                                + "var p=imgs[i].parentElement;"
                                + "if(p && p.tagName==='A'){"
                                + "p.removeAttribute('href');"
                                + "p.removeAttribute('onclick');"
                                + "p.style.pointerEvents='none';"
                                + "}"
                                + "}"
                                + "})()",
                        null
                );

                // Size the WebView to its content height
                view.evaluateJavascript(
                        "(function(){"
                                + "return Math.max("
                                + "document.body.scrollHeight,"
                                + "document.documentElement.scrollHeight"
                                + ");"
                                + "})()",
                        result -> {
                          try {
                            // evaluateJavascript hands back the JSON form of the result, which may
                            // arrive quoted, so the quotes are stripped before parsing. A null
                            // result counts as 0.
                            double height = Double.parseDouble(
                                    result == null ? "0" : result.replace("\"", "").trim()
                            );

                            // The height is in CSS pixels, so it is scaled by density, plus an 8dp
                            // margin. For example, 300 at density 2 gives 600 + 16 = 616 px.
                            int finalHeight = (int) (
                                    height * getResources().getDisplayMetrics().density
                                            + dp(8)
                            );

                            // Floor of 20dp, so a near-empty page still shows a sliver. If parsing
                            // fails, the catch below leaves the current height as it is.
                            if (finalHeight < dp(20)) {
                              finalHeight = dp(20);
                            }

                            ViewGroup.LayoutParams params =
                                    serviceWeb.getLayoutParams();

                            params.height = finalHeight;
                            serviceWeb.setLayoutParams(params);
                            serviceWeb.requestLayout();
                          } catch (Exception ignored) {
                          }
                        }
                );
              }
            });

            // A base URL is supplied so that relative links and images in the fragment have
            // something to resolve against.
            serviceWeb.loadDataWithBaseURL(
                    "https://service-portal.example/",
                    htmlData,
                    "text/html",
                    "UTF-8",
                    null
            );
          } else {
            // Without real info the section is hidden and the WebView is cleared to a blank page.
            serviceInfoSection.setVisibility(View.GONE);
            serviceWeb.loadUrl("about:blank");
          }

          // This must be assigned before renderOrderFields, which reads it to add the verification
          // section and to keep the continue button disabled.
          chimeraVerificationRequired = requiresChimeraVerification;
          renderOrderFields(orderFields, acceptTerms);
        });

      } catch (Exception e) {
        // Any network, JSON or success=false failure ends here. renderOrderFields never runs, so
        // the continue button stays disabled.
        runOnUiThread(() -> {
          String message = e.getMessage();
          if (message == null) {
            message = "Could not load service";
          }

          meta.setText(message);
          fieldsHint.setText("Could not load the required order fields.");
        });
      }
    }).start();
  }

  /**
   * Clears and rebuilds the form from the order_fields array. Each entry goes to addTextField or
   * addDropdownField by type, and the method then sets the hints, the terms checkbox, the
   * verification section and the continue button. Number fields carry min and max quantity. Text
   * and textarea fields get 0 for both, which validateForm treats as no bound.
   */
  private void renderOrderFields(JSONArray orderFields, boolean acceptTerms) {
    fieldsContainer.removeAllViews();
    formFields.clear();

    int addedFieldsCount = 0;

    if (orderFields != null) {
      for (int i = 0; i < orderFields.length(); i++) {
        JSONObject field = orderFields.optJSONObject(i);
        if (field == null) continue;

        // Entry 2 with no key becomes "field_2". A submit_key that trims to empty falls back to
        // that key.
        String key = field.optString("key", "field_" + i);
        String submitKey = field.optString("submit_key", key).trim();
        if (submitKey.isEmpty()) submitKey = key;
        String label = field.optString("label", "Field").trim();
        if (label.isEmpty()) {
          label = "Field";
        }

        // The type is lowercased so "Number" matches. Any type not listed, including an empty one,
        // renders as a single-line text field.
        String type = field.optString("type", "text").trim().toLowerCase();
        String description = field.optString("description", "").trim();
        String regex = field.optString("regex", "").trim();

        boolean required = field.optBoolean("required", false);

        int minLength = field.optInt("min_length", 0);
        int maxLength = field.optInt("max_length", 0);
        int minQuantity = field.optInt("min_quantity", 0);
        int maxQuantity = field.optInt("max_quantity", 0);

        JSONArray optionsArray = field.optJSONArray("options");

        // The two booleans passed to addTextField are multiline and numberOnly, in that order.
        switch (type) {
          case "number":
            addTextField(
                    key,
                    submitKey,
                    label,
                    description,
                    regex,
                    required,
                    false,
                    true,
                    minLength,
                    maxLength,
                    minQuantity,
                    maxQuantity
            );
            break;

          case "dropdown":
            addDropdownField(
                    key,
                    submitKey,
                    label,
                    description,
                    required,
                    optionsArray
            );
            break;

          case "textarea":
            addTextField(
                    key,
                    submitKey,
                    label,
                    description,
                    regex,
                    required,
                    true,
                    false,
                    minLength,
                    maxLength,
                    0,
                    0
            );
            break;

          case "text":
          default:
            addTextField(
                    key,
                    submitKey,
                    label,
                    description,
                    regex,
                    required,
                    false,
                    false,
                    minLength,
                    maxLength,
                    0,
                    0
            );
            break;
        }

        // Counts rendered entries of every type. Null entries skipped above are not counted.
        addedFieldsCount++;
      }
    }


    // The last single-line input gets the "done" IME action
    for (int i = formFields.size() - 1; i >= 0; i--) {
      FormField field = formFields.get(i);

      // Scanning from the end finds the last field that has an EditText and is not a textarea;
      // dropdowns have no EditText. That field gets DONE, the others keep NEXT from addTextField,
      // and the break stops after the first match.
      if (field.editText != null && !"textarea".equals(field.type)) {
        field.editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        break;
      }
    }

    // With nothing rendered, a placeholder line and a different hint are shown instead.
    if (addedFieldsCount == 0) {
      TextView empty = new TextView(this);
      empty.setText(R.string.service_no_additional_information);
      empty.setTextColor(getResources().getColor(R.color.text_secondary));
      empty.setTextSize(14);
      empty.setPadding(dp(2), dp(6), dp(2), dp(6));
      fieldsContainer.addView(empty);

      fieldsHint.setText(R.string.service_no_additional_fields);
    } else {
      fieldsHint.setText(R.string.service_complete_required_fields);
    }

    // Added after the fields, so the verify button sits below them.
    if (chimeraVerificationRequired) {
      addChimeraVerificationSection();
    }

    // The checkbox is shown only when the service asks for terms, and it is unticked on every
    // render.
    acceptTermsCheck.setVisibility(acceptTerms ? View.VISIBLE : View.GONE);
    acceptTermsCheck.setChecked(false);

    // When verification is required, completeChimeraVerification is what enables this button
    // later.
    if (chimeraVerificationRequired) {
      continueButton.setEnabled(false);
      continueButton.setAlpha(0.55f);
    } else {
      continueButton.setEnabled(true);
      continueButton.setAlpha(1f);
    }

    // acceptTerms is captured here so validateForm knows whether the checkbox must be ticked.
    continueButton.setOnClickListener(v -> validateForm(acceptTerms));
  }

  /**
   * Appends a label, an optional description and an EditText to fieldsContainer, then records a
   * FormField. The label is translated only for display; the stored label stays untranslated, and
   * that is what validation messages and the username search use. Number fields whose names look
   * like a quantity also get a live total line.
   */
  private void addTextField(
          String key,
          String submitKey,
          String label,
          String description,
          String regex,
          boolean required,
          boolean multiline,
          boolean numberOnly,
          int minLength,
          int maxLength,
          int minQuantity,
          int maxQuantity
  ) {
    String displayLabel = translateServiceFieldLabel(label);

    TextView labelView = new TextView(this);
    // A trailing " *" marks required fields.
    labelView.setText(displayLabel + (required ? " *" : ""));
    labelView.setTextColor(getResources().getColor(R.color.text_primary));
    labelView.setTextSize(14);
    labelView.setPadding(dp(2), dp(8), dp(2), dp(6));

    fieldsContainer.addView(labelView);

    if (description != null && !description.trim().isEmpty()) {
      TextView descView = new TextView(this);
      descView.setText(description);
      descView.setTextColor(getResources().getColor(R.color.text_secondary));
      descView.setTextSize(12);
      descView.setPadding(dp(2), 0, dp(2), dp(6));
      fieldsContainer.addView(descView);
    }

    EditText editText = new EditText(this);
    editText.setHint(getString(R.string.service_enter_field, displayLabel));
    editText.setHintTextColor(getResources().getColor(R.color.text_secondary));
    editText.setTextColor(getResources().getColor(R.color.text_primary));
    editText.setBackgroundResource(R.drawable.bg_input);
    editText.setPadding(dp(14), dp(12), dp(14), dp(12));
    editText.setMinHeight(dp(52));
    editText.setTextSize(15);

    // Multiline fields are top-aligned with four lines. Number fields use the numeric keypad. Both
    // single-line branches scroll horizontally so long values stay on one line.
    if (multiline) {
      editText.setSingleLine(false);
      editText.setMinLines(4);
      editText.setGravity(android.view.Gravity.TOP | android.view.Gravity.START);
      editText.setInputType(
              InputType.TYPE_CLASS_TEXT
                      | InputType.TYPE_TEXT_FLAG_MULTI_LINE
      );
    } else if (numberOnly) {
      editText.setSingleLine(true);
      editText.setMaxLines(1);
      editText.setHorizontallyScrolling(true);
      editText.setInputType(InputType.TYPE_CLASS_NUMBER);
    } else {
      editText.setSingleLine(true);
      editText.setMaxLines(1);
      editText.setHorizontallyScrolling(true);
      editText.setInputType(InputType.TYPE_CLASS_TEXT);
    }

    // NEXT moves focus to the following input; renderOrderFields later switches the last
    // single-line field to DONE.
    if (!multiline) {
      editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
    }

    LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
    );
    editParams.bottomMargin = dp(10);
    editText.setLayoutParams(editParams);

    fieldsContainer.addView(editText);

    // isQuantityField looks only at key, submitKey and label, so a number field such as an IMEI
    // gets no total line.
    if (numberOnly && isQuantityField(key, submitKey, label)) {
      totalPriceView = new TextView(this);
      // The first total shows the unit price, matching updateTotalPrice, which treats an empty
      // quantity as 1.
      totalPriceView.setText(
              getString(R.string.service_total_format, formatPrice(currentUnitPrice))
      );
      totalPriceView.setTextColor(getResources().getColor(R.color.accent));
      totalPriceView.setTextSize(17);
      totalPriceView.setTypeface(null, Typeface.BOLD);
      totalPriceView.setPadding(dp(2), dp(2), dp(2), dp(12));
      fieldsContainer.addView(totalPriceView);

      editText.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(
                CharSequence s,
                int start,
                int count,
                int after
        ) {
        }

        @Override
        public void onTextChanged(
                CharSequence s,
                int start,
                int before,
                int count
        ) {
          // Recomputed on every edit from the whole current text.
          updateTotalPrice(s == null ? "" : s.toString());
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
      });
    }

    FormField formField = new FormField();
    formField.key = key;
    formField.submitKey = submitKey;
    formField.label = label;
    // Number is checked first. renderOrderFields never passes multiline and numberOnly together.
    formField.type = numberOnly ? "number" : (multiline ? "textarea" : "text");
    formField.regex = regex == null ? "" : regex;
    formField.required = required;
    formField.minLength = minLength;
    formField.maxLength = maxLength;
    formField.minQuantity = minQuantity;
    formField.maxQuantity = maxQuantity;
    formField.editText = editText;

    formFields.add(formField);

    // The username match uses key, submitKey or label, so it should select the same field that
    // getChimeraUsernameFromForm reads, "user name" included.
    if ((key != null && key.toLowerCase(Locale.US).contains("username"))
            || (submitKey != null && submitKey.toLowerCase(Locale.US).contains("username"))
            || (label != null && label.toLowerCase(Locale.US).contains("username"))
            || (label != null && label.toLowerCase(Locale.US).contains("user name"))) {
      // When the verification has started or finished, any edit to the username clears it. The
      // account that was verified then no longer matches what would be sent.
      editText.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(
                CharSequence s,
                int start,
                int count,
                int after
        ) {
        }

        @Override
        public void onTextChanged(
                CharSequence s,
                int start,
                int before,
                int count
        ) {
          // While nothing has started yet, edits leave the verification state alone.
          if (chimeraVerified || chimeraVerificationStarted) {
            resetChimeraVerification();
          }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
      });
    }
  }


  /**
   * Adds a label, an optional description and a Spinner, then records a FormField. labels and
   * values are parallel lists offset by one: spinner position p shows labels[p] and maps to
   * values[p - 1], with position 0 being the prompt. Dropdowns store no regex, length or quantity
   * limits.
   */
  private void addDropdownField(
          String key,
          String submitKey,
          String label,
          String description,
          boolean required,
          JSONArray optionsArray
  ) {
    String displayLabel = translateServiceFieldLabel(label);

    TextView labelView = new TextView(this);
    labelView.setText(displayLabel + (required ? " *" : ""));
    labelView.setTextColor(getResources().getColor(R.color.text_primary));
    labelView.setTextSize(14);
    labelView.setPadding(dp(2), dp(8), dp(2), dp(6));

    fieldsContainer.addView(labelView);

    if (description != null && !description.trim().isEmpty()) {
      TextView descView = new TextView(this);
      descView.setText(description);
      descView.setTextColor(getResources().getColor(R.color.text_secondary));
      descView.setTextSize(12);
      descView.setPadding(dp(2), 0, dp(2), dp(6));

      fieldsContainer.addView(descView);
    }

    Spinner spinner = new Spinner(this);
    spinner.setBackgroundResource(R.drawable.bg_input);
    spinner.setPadding(dp(10), dp(6), dp(10), dp(6));

    List<String> labels = new ArrayList<>();
    List<String> values = new ArrayList<>();

    // Position 0 is always this prompt, so selecting nothing reads as index 0.
    labels.add(getString(R.string.service_select_field, displayLabel));

    if (optionsArray != null) {
      for (int i = 0; i < optionsArray.length(); i++) {
        // Blank options are left out of both lists together, which keeps the offset intact. For
        // example, ["Sell", " ", "Extend"] gives values [Sell, Extend] and labels [prompt, Sell,
        // Extend].
        String optionValue = optionsArray.optString(i, "").trim();

        if (!optionValue.isEmpty()) {
          values.add(optionValue);
          labels.add(translateServiceDropdownOption(optionValue));
        }
      }
    }

    // The adapter shows the translated labels; submitOrder sends the untranslated values.
    ArrayAdapter<String> adapter = new ArrayAdapter<>(
            this,
            android.R.layout.simple_spinner_item,
            labels
    );
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

    spinner.setAdapter(adapter);

    LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
    );
    spinner.setMinimumHeight(dp(52));
    spinnerParams.bottomMargin = dp(10);
    spinner.setLayoutParams(spinnerParams);

    fieldsContainer.addView(spinner);

    FormField formField = new FormField();
    formField.key = key;
    formField.submitKey = submitKey;
    formField.label = label;
    formField.type = "dropdown";
    formField.required = required;
    formField.spinner = spinner;
    formField.optionValues = values;

    formFields.add(formField);
  }

  /**
   * Walks formFields in display order and stops at the first failure, marking that field. Each
   * text field is checked for required, then skipped when empty, then min length, max length,
   * regex and number range. After the fields come the terms checkbox and the verification. Only
   * when every check passes does submitOrder run.
   */
  private void validateForm(boolean acceptTerms) {
    for (FormField field : formFields) {
      if ("dropdown".equals(field.type) && field.spinner != null) {
        int selectedIndex = field.spinner.getSelectedItemPosition();

        // A required dropdown left on the prompt fails, and the toast names the untranslated
        // label.
        if (field.required && selectedIndex == 0) {
          String message = getString(
                  R.string.service_select_required_field,
                  field.label
          );

          Toast.makeText(
                  this,
                  message,
                  Toast.LENGTH_SHORT
          ).show();

          return;
        }

        continue;
      }

      // After the dropdown branch, any field without an EditText is skipped.
      if (field.editText == null) continue;

      String value = field.editText.getText().toString().trim();

      // requestFocus together with setError shows the error on the field itself.
      if (field.required && value.isEmpty()) {
        field.editText.requestFocus();
        field.editText.setError(
                getString(R.string.service_required_field)
        );

        Toast.makeText(
                this,
                getString(R.string.service_complete_all_required),
                Toast.LENGTH_SHORT
        ).show();

        return;
      }

      // Optional fields left empty skip every later check.
      if (value.isEmpty()) {
        continue;
      }

      // Lengths count characters after trimming, and 0 means no limit. With min_length 15, a
      // 14-character value stops here.
      if (field.minLength > 0 && value.length() < field.minLength) {
        field.editText.requestFocus();
        field.editText.setError(
                getString(R.string.service_min_length, field.minLength)
        );

        return;
      }

      if (field.maxLength > 0 && value.length() > field.maxLength) {
        field.editText.requestFocus();
        field.editText.setError(
                getString(R.string.service_max_length, field.maxLength)
        );

        return;
      }

      // Pattern.matches must match the whole value, not just part of it. A pattern that fails to
      // compile throws, the catch swallows it, and the field passes this check.
      if (field.regex != null && !field.regex.trim().isEmpty()) {
        try {
          if (!java.util.regex.Pattern.matches(field.regex, value)) {
            field.editText.requestFocus();
            field.editText.setError(
                    getString(R.string.service_invalid_value)
            );

            return;
          }
        } catch (Exception ignored) {
        }
      }

      if ("number".equals(field.type)) {
        try {
          // Values outside long range or with non-digits fail here and show the invalid-number
          // error; a long number such as a 15-digit IMEI passes. A quantity of 0 means no bound.
          long quantity = Long.parseLong(value);

          // With min_quantity 1 and max_quantity 100, "0" fails the minimum and "250" fails the
          // maximum.
          if (field.minQuantity > 0 && quantity < field.minQuantity) {
            field.editText.requestFocus();
            field.editText.setError(
                    getString(R.string.service_min_quantity, field.minQuantity)
            );

            return;
          }

          if (field.maxQuantity > 0 && quantity > field.maxQuantity) {
            field.editText.requestFocus();
            field.editText.setError(
                    getString(R.string.service_max_quantity, field.maxQuantity)
            );

            return;
          }
        } catch (Exception e) {
          field.editText.requestFocus();
          field.editText.setError(
                  getString(R.string.service_invalid_number)
          );

          return;
        }
      }
    }

    // The checkbox only has to be ticked when the service asked for terms.
    if (acceptTerms && !acceptTermsCheck.isChecked()) {
      Toast.makeText(
              this,
              getString(R.string.service_accept_terms_error),
              Toast.LENGTH_SHORT
      ).show();

      return;
    }

    // Verification is checked last, so field errors are reported first.
    if (chimeraVerificationRequired && !chimeraVerified) {
      Toast.makeText(
              this,
              getString(R.string.chimera_verify_before_order),
              Toast.LENGTH_LONG
      ).show();

      return;
    }

    submitOrder();
  }


  /**
   * Locks the UI, builds the JSON payload on the UI thread and posts it to place_order on a worker
   * thread. Session expiry opens LoginActivity, success opens OrderSuccessActivity, and failure
   * shows a toast.
   */
  private void submitOrder() {
    // Ignores repeated taps while a request is in flight.
    if (orderSubmitting) return;

    if (currentServiceId <= 0) {
      Toast.makeText(this, getString(R.string.service_invalid_service), Toast.LENGTH_SHORT).show();
      return;
    }

    // The keyboard is hidden and focus cleared before the overlay appears.
    View focusedView = getCurrentFocus();

    if (focusedView != null) {
      InputMethodManager inputMethodManager =
              (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

      if (inputMethodManager != null) {
        inputMethodManager.hideSoftInputFromWindow(
                focusedView.getWindowToken(),
                0
        );
      }

      focusedView.clearFocus();
    }

    // These are set before the payload is built. If building throws, the outer catch restores the
    // overlay, the flag and the button.
    orderSubmitting = true;
    orderLoadingOverlay.setVisibility(View.VISIBLE);

    continueButton.setEnabled(false);
    continueButton.setAlpha(0.55f);
    continueButton.setText(R.string.service_placing_order);

    try {
      JSONObject fieldsData = new JSONObject();

      // Each field adds one entry under its submit key. JSONObject.put replaces an existing key,
      // so a later field with the same submit key overwrites an earlier one. A dropdown left on
      // the prompt sends "".
      for (FormField field : formFields) {
        String value = "";

        if ("dropdown".equals(field.type) && field.spinner != null) {
          int selectedIndex = field.spinner.getSelectedItemPosition();

          if (selectedIndex > 0) {
            // The first spinner entry is the placeholder prompt
            int valueIndex = selectedIndex - 1;

            if (field.optionValues != null
                    && valueIndex >= 0
                    && valueIndex < field.optionValues.size()) {

              value = field.optionValues.get(valueIndex).trim();
            }
          }
        } else if (field.editText != null) {
          value = field.editText.getText().toString().trim();
        }

        String submitKey = field.submitKey;

        if (submitKey == null || submitKey.trim().isEmpty()) {
          submitKey = field.key;
        }

        fieldsData.put(submitKey, value);
      }

      // "accept" is sent as "on" only when the checkbox is both shown and ticked.
      if (acceptTermsCheck.getVisibility() == View.VISIBLE && acceptTermsCheck.isChecked()) {
        fieldsData.put("accept", "on");
      }

      JSONObject data = new JSONObject();
      data.put("service_id", currentServiceId);
      data.put("service_name", currentServiceName);
      data.put("server_type", currentServerType);
      // The hash is included only when the service requires verification.
      if (chimeraVerificationRequired) {
        data.put("chimera_hash", chimeraVerificationHash);
      }
      data.put("fields", fieldsData);

      // data is complete before the thread starts and is only read inside it.
      new Thread(() -> {
        try {
          JSONObject res = Api.request(
                  this,
                  "place_order.php",
                  "POST",
                  data.toString()
          );

          // Session expiry is checked before success. It clears the task, opens LoginActivity and
          // finishes this screen, so the continue button is not restored.
          if (res.optBoolean("session_expired", false)) {
            String sessionMessage = res.optString(
                    "message",
                    getString(R.string.service_session_expired)
            );

            runOnUiThread(() -> {
              orderSubmitting = false;
              orderLoadingOverlay.setVisibility(View.GONE);

              Toast.makeText(
                      ServiceActivity.this,
                      sessionMessage,
                      Toast.LENGTH_LONG
              ).show();

              Intent loginIntent = new Intent(this, LoginActivity.class);
              loginIntent.addFlags(
                      Intent.FLAG_ACTIVITY_NEW_TASK
                              | Intent.FLAG_ACTIVITY_CLEAR_TASK
              );
              startActivity(loginIntent);
              finish();
            });

            return;
          }

          // When the server gives no message, a default matching the success flag is used.
          boolean success = res.optBoolean("success", false);

          String message = res.optString(
                  "message",
                  success
                          ? getString(R.string.service_order_success)
                          : getString(R.string.service_order_failed)
          );

          // Only failure messages go through translateOrderServerMessage.
          final String displayMessage =
                  success ? message : translateOrderServerMessage(message);

          final String orderId = res.optString("order_id", "");

          runOnUiThread(() -> {
            orderSubmitting = false;
            orderLoadingOverlay.setVisibility(View.GONE);

            continueButton.setEnabled(true);
            continueButton.setAlpha(1f);
            continueButton.setText(R.string.service_place_order);

            // The activity finishes after starting OrderSuccessActivity, so going back does not
            // return to the filled form.
            if (success) {
              Intent successIntent = new Intent(this, OrderSuccessActivity.class);
              successIntent.putExtra("message", displayMessage);
              successIntent.putExtra("order_id", orderId);
              successIntent.putExtra("service_id", currentServiceId);
              successIntent.putExtra("service_name", currentServiceName);
              successIntent.putExtra("server_type", currentServerType);

              startActivity(successIntent);
              finish();
            } else {
              Toast.makeText(
                      this,
                      displayMessage,
                      Toast.LENGTH_LONG
              ).show();
            }
          });

        } catch (Exception e) {
          // Any exception from the request or from reading the reply lands here. A null message
          // falls back to a resource string; any other message is translated first.
          runOnUiThread(() -> {
            orderSubmitting = false;
            orderLoadingOverlay.setVisibility(View.GONE);

            continueButton.setEnabled(true);
            continueButton.setAlpha(1f);
            continueButton.setText(R.string.service_place_order);

            String message = e.getMessage();

            if (message == null) {
              message = getString(R.string.service_place_order_failed);
            } else {
              message = translateOrderServerMessage(message);
            }

            Toast.makeText(
                    this,
                    message,
                    Toast.LENGTH_LONG
            ).show();
          });
        }
      }).start();

    } catch (Exception e) {
      // Reached only when building the JSON payload throws, before any thread is started.
      orderSubmitting = false;
      orderLoadingOverlay.setVisibility(View.GONE);

      continueButton.setEnabled(true);
      continueButton.setAlpha(1f);
      continueButton.setText(R.string.service_place_order);

      Toast.makeText(
              this,
              getString(R.string.service_prepare_order_failed),
              Toast.LENGTH_LONG
      ).show();
    }
  }

  /**
   * Joins key, submitKey and label with spaces, lowercases them and looks for a quantity
   * abbreviation as a substring. "order_qty" and "Quantity" both match, while "imei", "IMEI" does
   * not.
   */
  private boolean isQuantityField(String key, String submitKey, String label) {
    String combined = (key == null ? "" : key) + " "
            + (submitKey == null ? "" : submitKey) + " "
            + (label == null ? "" : label);

    combined = combined.toLowerCase();

    return combined.contains("qnt")
            || combined.contains("quantity")
            || combined.contains("qty");
  }

  /**
   * Treats empty, unparsable or below-one input as 1, then multiplies by the unit price. At a unit
   * price of 2.5, "4" shows 10$. Text past the int range fails parseInt and also counts as 1.
   */
  private void updateTotalPrice(String quantityText) {
    if (totalPriceView == null) return;

    int quantity = 1;
    try {
      if (quantityText != null && !quantityText.trim().isEmpty()) {
        quantity = Integer.parseInt(quantityText.trim());
      }
    } catch (Exception e) {
      quantity = 1;
    }

    // A value of 0 or less is raised to 1, so the total never falls below the unit price.
    if (quantity < 1) quantity = 1;

    double total = currentUnitPrice * quantity;

    totalPriceView.setText(getString(R.string.service_total_format, formatPrice(total)));
  }

  /**
   * BigDecimal.valueOf goes through Double.toString, and stripTrailingZeros with toPlainString
   * drops extra zeros without scientific notation. So 1.50 gives "1.5$" and 10.0 gives "10$".
   */
  private String formatPrice(double amount) {
    return BigDecimal.valueOf(amount).stripTrailingZeros().toPlainString() + "$";
  }

  /**
   * Scales by density and rounds half up. 8dp at density 2.625 is 21.0 + 0.5, which truncates to
   * 21 px.
   */
  private int dp(int value) {
    return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
  }

  /**
   * Decides whether the info HTML has anything worth showing. Any <img> counts. Otherwise the
   * content must have visible text that is not one of three placeholder sentences. For example,
   * "<p><br></p>" is false, and "<p>No additional information.</p>" is false too.
   */
  private boolean hasRealServiceInfo(String html) {
    if (html == null) return false;
    html = html.trim();
    if (html.isEmpty()) return false;

    // Rendered text, with non-breaking spaces turned into plain spaces so that trim can remove
    // them.
    String text = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
            .toString()
            .replace("\u00A0", " ")
            .trim();

    // A second, regex-based strip. The info is judged empty only when both this and the rendered
    // text are empty.
    String stripped = html
            .replaceAll("(?i)<br\\s*/?>", "")
            .replaceAll("(?i)&nbsp;", "")
            .replaceAll("<[^>]*>", "")
            .trim();

    // The image check comes before the emptiness check, so an info block with only an image is
    // still shown.
    if (html.toLowerCase().contains("<img")) return true;
    if (text.isEmpty() && stripped.isEmpty()) return false;

    // Periods are removed anywhere in the text, so "No additional information." matches the
    // placeholder list.
    String normalized = text.toLowerCase()
            .replace(".", "")
            .trim();

    // Placeholder texts count as no information
    return !(normalized.equals("no additional service information")
            || normalized.equals("no service information")
            || normalized.equals("no additional information"));
  }

  /**
   * Maps known English server errors to fixed Arabic text, but only when LanguageManager.isArabic
   * is true; otherwise the message comes back unchanged. A leading "Error:" is removed before
   * matching. For example, "Error: Required IMEI field" captures "IMEI" and returns an Arabic
   * sentence containing it. Messages that match nothing come back trimmed, with the prefix kept.
   */
  private String translateOrderServerMessage(String message) {
    if (message == null || message.trim().isEmpty()) {
      return "";
    }

    // In other languages the message is returned untrimmed.
    if (!LanguageManager.isArabic(this)) {
      return message;
    }

    String source = message.trim();

    String cleanMessage = source;

    // substring(6) drops exactly the six characters of "error:", in any case, then trims.
    if (cleanMessage.toLowerCase().startsWith("error:")) {
      cleanMessage = cleanMessage.substring(6).trim();
    }

    // Anchored, case-insensitive, with a lazy group, so "required serial number field" captures
    // "serial number".
    java.util.regex.Matcher requiredFieldMatcher =
            java.util.regex.Pattern.compile(
                    "(?i)^required\\s+(.+?)\\s+field$"
            ).matcher(cleanMessage);

    if (requiredFieldMatcher.matches()) {
      return "حقل " + requiredFieldMatcher.group(1).trim() + " مطلوب";
    }

    // Handles the reverse wording, such as "IMEI field required".
    java.util.regex.Matcher fieldRequiredMatcher =
            java.util.regex.Pattern.compile(
                    "(?i)^(.+?)\\s+field\\s+required$"
            ).matcher(cleanMessage);

    if (fieldRequiredMatcher.matches()) {
      return "حقل " + fieldRequiredMatcher.group(1).trim() + " مطلوب";
    }

    // The remaining checks compare the whole cleaned message, ignoring case.
    if (cleanMessage.equalsIgnoreCase("You have not enough credit")
            || cleanMessage.equalsIgnoreCase("You have not enough credit limit")
            || cleanMessage.equalsIgnoreCase("Not enough credit")
            || cleanMessage.equalsIgnoreCase("Insufficient credit")
            || cleanMessage.equalsIgnoreCase("Insufficient balance")) {

      return "رصيدك غير كافٍ لإنشاء هذا الطلب";
    }

    if (cleanMessage.equalsIgnoreCase("Invalid IMEI")
            || cleanMessage.equalsIgnoreCase("Invalid IMEI Number")) {

      return "رقم IMEI غير صحيح";
    }

    if (cleanMessage.equalsIgnoreCase("Invalid SN")
            || cleanMessage.equalsIgnoreCase("Invalid Serial Number")) {

      return "الرقم التسلسلي SN غير صحيح";
    }

    if (cleanMessage.equalsIgnoreCase("Service unavailable")
            || cleanMessage.equalsIgnoreCase("Service is unavailable")
            || cleanMessage.equalsIgnoreCase("Service disabled")) {

      return "الخدمة غير متاحة حاليًا";
    }

    if (cleanMessage.equalsIgnoreCase("Required Field")
            || cleanMessage.equalsIgnoreCase("Field Required")) {

      return "يرجى تعبئة الحقل المطلوب";
    }

    return source;
  }

  /**
   * Clears any earlier verification state, then appends the verify button and a status line to
   * fieldsContainer. Because renderOrderFields calls it after the fields, both appear below the
   * form. A tap starts startChimeraVerification.
   */
  private void addChimeraVerificationSection() {
    chimeraVerified = false;
    chimeraVerificationStarted = false;
    chimeraVerificationHash = "";

    chimeraVerifyButton = new Button(this);
    chimeraVerifyButton.setText(R.string.chimera_verify_button);

    android.graphics.drawable.Drawable chimeraLogo =
            ContextCompat.getDrawable(this, R.drawable.chimera_logo);

    // The logo is optional: if getDrawable returns null, the button shows text only. setBounds is
    // needed because setCompoundDrawablesRelative uses the drawable's existing bounds, here 32dp
    // square.
    if (chimeraLogo != null) {
      chimeraLogo.setBounds(0, 0, dp(32), dp(32));
      chimeraVerifyButton.setCompoundDrawablesRelative(chimeraLogo, null, null, null);
      chimeraVerifyButton.setCompoundDrawablePadding(dp(8));
    }

    chimeraVerifyButton.setGravity(android.view.Gravity.CENTER);

    // The layout direction is forced left-to-right, so the logo stays at the start side of the
    // button even in right-to-left languages, while the text direction still follows the locale.
    chimeraVerifyButton.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
    chimeraVerifyButton.setTextDirection(View.TEXT_DIRECTION_LOCALE);
    chimeraVerifyButton.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

    chimeraVerifyButton.setPadding(
            dp(16),
            0,
            dp(16),
            0
    );

    chimeraVerifyButton.setAllCaps(false);
    chimeraVerifyButton.setTextSize(15);
    chimeraVerifyButton.setTextColor(Color.WHITE);
    chimeraVerifyButton.setBackgroundResource(R.drawable.bg_button);
    chimeraVerifyButton.setMinHeight(dp(54));

    LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
    );
    buttonParams.topMargin = dp(10);
    buttonParams.bottomMargin = dp(8);
    chimeraVerifyButton.setLayoutParams(buttonParams);

    fieldsContainer.addView(chimeraVerifyButton);

    chimeraVerificationStatus = new TextView(this);
    chimeraVerificationStatus.setText(R.string.chimera_verification_required);
    chimeraVerificationStatus.setTextSize(13);
    chimeraVerificationStatus.setTextColor(getColor(R.color.warning));
    chimeraVerificationStatus.setPadding(dp(2), dp(4), dp(2), dp(10));
    fieldsContainer.addView(chimeraVerificationStatus);

    // Runs only when the verify button is tapped.
    chimeraVerifyButton.setOnClickListener(v -> startChimeraVerification());
  }

  /**
   * Reads the username from the form and posts it with the service id to chimera_init. On success
   * it stores the returned hash, marks the verification as started and opens the redirect URL in a
   * dialog. The verify button is disabled while the call runs and re-enabled when it ends,
   * whatever the outcome.
   */
  private void startChimeraVerification() {
    if (!chimeraVerificationRequired || currentServiceId <= 0) {
      return;
    }

    // Each new attempt drops the previous hash first, so replies to older checks fail the hash
    // comparison.
    chimeraVerified = false;
    chimeraVerificationStarted = false;
    chimeraVerificationHash = "";
    // An empty result means no field named like a username was found, or it was left blank.
    chimeraUsername = getChimeraUsernameFromForm();

    if (chimeraUsername == null || chimeraUsername.trim().isEmpty()) {
      Toast.makeText(this,
              getString(R.string.chimera_username_required),
              Toast.LENGTH_LONG
      ).show();
      return;
    }

    // Disabled here so repeated taps cannot start overlapping init calls.
    chimeraVerifyButton.setEnabled(false);
    chimeraVerificationStatus.setText(R.string.chimera_verification_starting);

    new Thread(() -> {
      try {
        JSONObject data = new JSONObject();
        data.put("service_id", currentServiceId);
        data.put("chimera_username", chimeraUsername);

        JSONObject res = Api.request(
                this,
                "chimera_init.php",
                "POST",
                data.toString()
        );

        if (!res.optBoolean("success", false)) {
          throw new Exception(
                  res.optString("message", "Could not start Chimera verification")
          );
        }

        // Both values are required; a reply missing either one is treated as a failure.
        String hash = res.optString("hash", "").trim();
        String redirectUrl = res.optString("redirect_url", "").trim();

        if (hash.isEmpty() || redirectUrl.isEmpty()) {
          throw new Exception("Invalid Chimera verification response");
        }

        // Both values are assigned before the dialog opens, so the checks triggered by page loads
        // already have a hash to send.
        chimeraVerificationHash = hash;
        chimeraVerificationStarted = true;

        runOnUiThread(() -> {
          chimeraVerificationStatus.setText(R.string.chimera_verification_complete);
          chimeraVerifyButton.setEnabled(true);
          openChimeraVerificationWindow(redirectUrl);
        });

      } catch (Exception e) {
        // The failure message is shown in the status line rather than in a toast.
        runOnUiThread(() -> {
          chimeraVerifyButton.setEnabled(true);

          String message = e.getMessage();
          if (message == null) {
            message = "ChimeraTool verification failed";
          }

          chimeraVerificationStatus.setText(message);
        });
      }
    }).start();
  }

  /**
   * Builds a full-screen dialog with a title bar, a close button and a WebView that fills the
   * remaining height, then loads the URL. Every finished page load triggers
   * checkChimeraVerificationFromDialog. Closing the dialog runs checkChimeraVerification, and any
   * dismissal destroys the WebView.
   */
  private void openChimeraVerificationWindow(String url) {
    if (url == null || url.trim().isEmpty()) {
      Toast.makeText(
              this,
              getString(R.string.chimera_invalid_url),
              Toast.LENGTH_LONG
      ).show();
      return;
    }

    // No title feature is requested because the header below provides its own title.
    chimeraDialog = new Dialog(this);
    chimeraDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);

    // The background colour is resolved from the theme's colorBackground so the dialog follows the
    // current theme.
    TypedValue typedValue = new TypedValue();
    getTheme().resolveAttribute(android.R.attr.colorBackground, typedValue, true);
    root.setBackgroundColor(typedValue.data);

    LinearLayout header = new LinearLayout(this);
    header.setOrientation(LinearLayout.HORIZONTAL);
    header.setGravity(android.view.Gravity.CENTER_VERTICAL);
    header.setPadding(dp(16), dp(12), dp(10), dp(12));

    TextView title = new TextView(this);
    title.setText(R.string.chimera_verification_window_title);
    title.setTextColor(getColor(R.color.text_primary));
    title.setTextSize(17);
    title.setTypeface(null, Typeface.BOLD);

    // A width of 0 with weight 1 lets the title take all remaining width, leaving the close button
    // its fixed 52dp.
    LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            1
    );
    title.setLayoutParams(titleParams);

    header.addView(title);

    Button closeButton = new Button(this);
    closeButton.setText("✕");
    closeButton.setAllCaps(false);
    closeButton.setTextSize(20);
    closeButton.setTextColor(getColor(R.color.text_primary));
    closeButton.setBackgroundColor(Color.TRANSPARENT);

    // The close button has a fixed 52dp square touch target.
    LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(dp(52), dp(52));
    closeButton.setLayoutParams(closeParams);

    header.addView(closeButton);

    root.addView(header, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
    ));

    chimeraWebView = new WebView(this);
    chimeraWebView.setBackgroundColor(Color.TRANSPARENT);
    // The wide viewport and overview mode make the page fit the dialog width; the other settings
    // let the page run scripts, store data and open windows.
    chimeraWebView.getSettings().setJavaScriptEnabled(true);
    chimeraWebView.getSettings().setDomStorageEnabled(true);
    chimeraWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    chimeraWebView.getSettings().setLoadsImagesAutomatically(true);
    chimeraWebView.getSettings().setUseWideViewPort(true);
    chimeraWebView.getSettings().setLoadWithOverviewMode(true);

    // A height of 0 with weight 1 makes the WebView take whatever height is left under the header.
    root.addView(chimeraWebView, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            0,
            1
    ));

    chimeraDialog.setContentView(root);

    Window window = chimeraDialog.getWindow();

    if (window != null) {
      window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      // Full-screen size, a transparent window background and resize-on-keyboard, so the page's
      // inputs stay visible while typing.
      window.setLayout(
              ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.MATCH_PARENT
      );
      window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    // Closing the dialog checks right away, whether or not a page load has already triggered a
    // check.
    closeButton.setOnClickListener(v -> {
      if (chimeraDialog != null && chimeraDialog.isShowing()) {
        chimeraDialog.dismiss();
      }

      checkChimeraVerification();
    });

    // Both overloads route through handleChimeraUrl; which one is called depends on the platform
    // version.
    chimeraWebView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(
              WebView view,
              WebResourceRequest request
      ) {
        android.net.Uri uri = request.getUrl();
        String nextUrl = uri == null ? "" : uri.toString();

        return handleChimeraUrl(view, nextUrl);
      }

      @Override
      public boolean shouldOverrideUrlLoading(
              WebView view,
              String nextUrl
      ) {
        return handleChimeraUrl(view, nextUrl);
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        checkChimeraVerificationFromDialog();
      }
    });

    // Runs on every dismissal: close button, completeChimeraVerification, the hasError branch and
    // back. It stops and destroys the WebView and nulls the field.
    chimeraDialog.setOnDismissListener(dialog -> {
      if (chimeraWebView != null) {
        chimeraWebView.stopLoading();
        chimeraWebView.setWebViewClient(null);
        chimeraWebView.destroy();
        chimeraWebView = null;
      }
    });

    // The layout is applied again after show() so the full-screen size holds for the shown window.
    chimeraDialog.show();

    if (window != null) {
      window.setLayout(
              ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.MATCH_PARENT
      );
    }

    // The URL is loaded only once the dialog is showing and the client is attached, so the first
    // page finish reaches onPageFinished.
    chimeraWebView.loadUrl(url);
  }

  /**
   * Keeps web navigation inside the dialog and sends every other scheme to an ACTION_VIEW intent.
   * An empty URL returns false, letting the WebView handle it. Both other paths return true, so
   * the WebView never tries to load a non-web scheme itself.
   */
  private boolean handleChimeraUrl(WebView view, String url) {
    if (url == null || url.trim().isEmpty()) {
      return false;
    }

    String lowerUrl = url.toLowerCase(Locale.US);

    if (lowerUrl.startsWith("http://")
            || lowerUrl.startsWith("https://")) {
      view.loadUrl(url);
      return true;
    }

    // Non-web schemes are handed to other apps
    try {
      // When no app can handle the scheme, the exception is swallowed and the page stays where it
      // is.
      Intent intent = new Intent(
              Intent.ACTION_VIEW,
              android.net.Uri.parse(url)
      );
      startActivity(intent);
    } catch (Exception ignored) {
    }

    // Returning true cancels the WebView's own load.
    return true;
  }

  /**
   * A silent check run after each page load in the dialog. It does nothing when already verified,
   * when a check is running or when there is no hash. Unlike checkChimeraVerification, it shows no
   * "checking" status and leaves the verify button as it is, except in the hasError branch.
   */
  private void checkChimeraVerificationFromDialog() {
    if (chimeraVerified || chimeraCheckRunning) {
      return;
    }

    if (chimeraVerificationHash == null || chimeraVerificationHash.trim().isEmpty()) {
      return;
    }

    // Set on the UI thread before the worker starts, so page loads that finish in quick succession
    // do not start overlapping checks.
    chimeraCheckRunning = true;

    // The hash is captured so the reply can be compared against the current one once it arrives.
    final String hash = chimeraVerificationHash.trim();
    final String chimeraUsernameValue = chimeraUsername == null
            ? ""
            : chimeraUsername.trim();

    new Thread(() -> {
      try {
        JSONObject data = new JSONObject();
        data.put("hash", hash);
        data.put("chimera_username", chimeraUsernameValue);

        JSONObject res = Api.request(
                this,
                "chimera_check.php",
                "POST",
                data.toString()
        );

        // Three flags decide the outcome, in this order: success=false leaves the verification
        // pending with a warning, has_error ends the attempt, and verified completes it.
        boolean success = res.optBoolean("success", false);
        boolean verified = res.optBoolean("verified", false);
        boolean hasError = res.optBoolean("has_error", false);

        String finalMessage = res.optString("message", "").trim();

        runOnUiThread(() -> {
          chimeraCheckRunning = false;

          // A reply for a check that a username edit has reset since is dropped.
          if (!hash.equals(chimeraVerificationHash.trim())) return;

          // A failed check keeps chimeraVerificationStarted, so onResume or the close button can
          // check again.
          if (!success) {
            chimeraVerified = false;

            continueButton.setEnabled(false);
            continueButton.setAlpha(0.55f);

            chimeraVerificationStatus.setText(
                    finalMessage.isEmpty()
                            ? getString(R.string.chimera_verification_check_failed)
                            : finalMessage
            );
            chimeraVerificationStatus.setTextColor(getColor(R.color.warning));

            return;
          }

          // has_error clears the started flag and closes the dialog, so a new verification has to
          // be started from the button.
          if (hasError) {
            chimeraVerified = false;
            chimeraVerificationStarted = false;

            continueButton.setEnabled(false);
            continueButton.setAlpha(0.55f);

            if (chimeraDialog != null && chimeraDialog.isShowing()) {
              chimeraDialog.dismiss();
            }

            String displayMessage = finalMessage.isEmpty()
                    ? getChimeraVerificationFailedMessage()
                    : getChimeraDisplayMessage(finalMessage);

            chimeraVerificationStatus.setText(displayMessage);
            chimeraVerificationStatus.setTextColor(getColor(R.color.danger));

            chimeraVerifyButton.setEnabled(true);
            chimeraVerifyButton.setText(R.string.chimera_verify_button);

            Toast.makeText(
                    ServiceActivity.this,
                    displayMessage,
                    Toast.LENGTH_LONG
            ).show();

            return;
          }

          // Reached only when success is true and has_error is false.
          if (verified) {
            completeChimeraVerification();
            return;
          }

          // Still pending: the continue button stays disabled and the user is asked to finish in
          // the dialog.
          chimeraVerified = false;

          continueButton.setEnabled(false);
          continueButton.setAlpha(0.55f);

          chimeraVerificationStatus.setText(
                  R.string.chimera_verification_complete_first
          );

          chimeraVerificationStatus.setTextColor(getColor(R.color.warning));
        });

      } catch (Exception e) {
        // Any exception from the request or reply ends here. It leaves the started state and hash
        // alone, so a later check can retry.
        runOnUiThread(() -> {
          chimeraCheckRunning = false;
          chimeraVerified = false;

          continueButton.setEnabled(false);
          continueButton.setAlpha(0.55f);

          if (chimeraVerificationStatus != null) {
            chimeraVerificationStatus.setText(
                    R.string.chimera_verification_check_failed
            );
            chimeraVerificationStatus.setTextColor(getColor(R.color.warning));
          }
        });
      }
    }).start();
  }

  /**
   * Runs when the user returns to this screen, for example after handleChimeraUrl sent them to
   * another app. It checks again if a verification was started but is not yet confirmed.
   */
  @Override
  protected void onResume() {
    super.onResume();

    if (chimeraVerificationRequired
            && chimeraVerificationStarted
            && !chimeraVerified
            && chimeraVerificationHash != null
            && !chimeraVerificationHash.trim().isEmpty()) {

      checkChimeraVerification();
    }
  }

  /**
   * Same chimera_check flow and branch order as checkChimeraVerificationFromDialog. It also shows
   * a "checking" status first and re-enables the verify button in the pending and failure cases.
   * It is called from the close button and from onResume.
   */
  private void checkChimeraVerification() {
    if (chimeraCheckRunning || chimeraVerified) {
      return;
    }

    // Null-guarded copies are taken so the worker thread gets fixed values and the reply can be
    // compared against the hash in use at the time of the call.
    String currentHash = chimeraVerificationHash == null
            ? ""
            : chimeraVerificationHash.trim();

    String currentChimeraUsername = chimeraUsername == null
            ? ""
            : chimeraUsername.trim();

    // Without a hash there is nothing to check, and chimeraCheckRunning is left untouched.
    if (currentHash.isEmpty()) {
      return;
    }

    // Set before the thread starts, so a second trigger from onResume or the close button returns
    // early.
    chimeraCheckRunning = true;

    if (chimeraVerificationStatus != null) {
      chimeraVerificationStatus.setText(
              R.string.chimera_verification_checking
      );
      chimeraVerificationStatus.setTextColor(getColor(R.color.warning));
    }

    new Thread(() -> {
      try {
        JSONObject data = new JSONObject();
        data.put("hash", currentHash);
        data.put("chimera_username", currentChimeraUsername);

        JSONObject res = Api.request(
                this,
                "chimera_check.php",
                "POST",
                data.toString()
        );

        boolean success = res.optBoolean("success", false);
        boolean verified = res.optBoolean("verified", false);
        boolean hasError = res.optBoolean("has_error", false);

        String finalMessage = res.optString("message", "").trim();

        // All state changes below happen on the UI thread, the same thread as
        // resetChimeraVerification.
        runOnUiThread(() -> {
          chimeraCheckRunning = false;

          // A reply for a check that a username edit has reset since is dropped.
          if (!currentHash.equals(chimeraVerificationHash.trim())) return;

          if (!success) {
            chimeraVerified = false;

            continueButton.setEnabled(false);
            continueButton.setAlpha(0.55f);

            chimeraVerificationStatus.setText(
                    finalMessage.isEmpty()
                            ? getString(R.string.chimera_verification_check_failed)
                            : finalMessage
            );
            chimeraVerificationStatus.setTextColor(getColor(R.color.warning));

            return;
          }

          // has_error means the attempt cannot complete: started is cleared and the verify button
          // is restored for a fresh chimera_init.
          if (hasError) {
            chimeraVerified = false;
            chimeraVerificationStarted = false;

            continueButton.setEnabled(false);
            continueButton.setAlpha(0.55f);

            String displayMessage = finalMessage.isEmpty()
                    ? getChimeraVerificationFailedMessage()
                    : getChimeraDisplayMessage(finalMessage);

            chimeraVerificationStatus.setText(displayMessage);
            chimeraVerificationStatus.setTextColor(getColor(R.color.danger));

            chimeraVerifyButton.setText(R.string.chimera_verify_button);
            chimeraVerifyButton.setEnabled(true);

            Toast.makeText(
                    ServiceActivity.this,
                    displayMessage,
                    Toast.LENGTH_LONG
            ).show();

            return;
          }

          if (verified) {
            completeChimeraVerification();
            return;
          }

          chimeraVerified = false;

          continueButton.setEnabled(false);
          continueButton.setAlpha(0.55f);

          chimeraVerificationStatus.setText(
                  R.string.chimera_verification_complete_first
          );
          chimeraVerificationStatus.setTextColor(getColor(R.color.warning));
          // Re-enabled so the user can start a fresh attempt while this one is still pending.
          chimeraVerifyButton.setEnabled(true);
        });

      } catch (Exception e) {
        // This path does not dismiss the dialog, so the user can keep going in it and close it to
        // check again.
        runOnUiThread(() -> {
          chimeraCheckRunning = false;
          chimeraVerified = false;

          continueButton.setEnabled(false);
          continueButton.setAlpha(0.55f);

          chimeraVerificationStatus.setText(
                  R.string.chimera_verification_check_failed
          );
          chimeraVerificationStatus.setTextColor(getColor(R.color.warning));
          chimeraVerifyButton.setEnabled(true);
        });
      }
    }).start();
  }

  /**
   * The only place that sets chimeraVerified to true; it is reached only from a check reply whose
   * hash still matches. Clearing started stops onResume from checking again. The verify button
   * stays disabled until a username edit calls resetChimeraVerification.
   */
  private void completeChimeraVerification() {
    chimeraVerified = true;
    chimeraVerificationStarted = false;
    chimeraCheckRunning = false;

    // The dismiss also triggers the dismiss listener, which destroys the dialog's WebView.
    if (chimeraDialog != null && chimeraDialog.isShowing()) {
      chimeraDialog.dismiss();
    }

    if (chimeraVerificationStatus != null) {
      chimeraVerificationStatus.setText("✓ " + getString(R.string.chimera_verification_verified));
      chimeraVerificationStatus.setTextColor(getColor(R.color.success));
    }

    if (chimeraVerifyButton != null) {
      chimeraVerifyButton.setText("✓ " + getString(R.string.chimera_verified_button));
      chimeraVerifyButton.setEnabled(false);
    }

    // Field and terms checks in validateForm still run when the order is placed.
    continueButton.setEnabled(true);
    continueButton.setAlpha(1f);

    Toast.makeText(
            this,
            getString(R.string.chimera_verification_success),
            Toast.LENGTH_SHORT
    ).show();
  }

  /**
   * Returns the trimmed text of the first EditText field whose key, submitKey and label contain
   * "username" or "user name", ignoring case. Dropdowns are skipped because they have no EditText.
   * If no field matches, it returns "", which startChimeraVerification rejects.
   */
  private String getChimeraUsernameFromForm() {
    for (FormField field : formFields) {
      if (field == null || field.editText == null) {
        continue;
      }

      String fieldText = (
              (field.key == null ? "" : field.key)
                      + " "
                      + (field.submitKey == null ? "" : field.submitKey)
                      + " "
                      + (field.label == null ? "" : field.label)
      ).trim().toLowerCase(Locale.US);

      // Substring match, so "chimera_username" and "User Name" both qualify.
      if (fieldText.contains("username")
              || fieldText.contains("user name")) {
        return field.editText.getText().toString().trim();
      }
    }

    return "";
  }

  /**
   * Called by the username field's watcher. It clears the verification state and restores the
   * button and status text.
   */
  private void resetChimeraVerification() {
    chimeraVerified = false;
    chimeraVerificationStarted = false;
    // Emptying the hash makes any check still in flight fail the hash comparison when its reply
    // arrives, so its result is ignored.
    chimeraVerificationHash = "";
    chimeraUsername = "";

    if (chimeraVerificationStatus != null) {
      chimeraVerificationStatus.setText(R.string.chimera_verification_required);
      chimeraVerificationStatus.setTextColor(getColor(R.color.warning));
    }

    if (chimeraVerifyButton != null) {
      chimeraVerifyButton.setText(R.string.chimera_verify_button);
      chimeraVerifyButton.setEnabled(true);
    }

    // The continue button is disabled only when the service requires verification, so ordinary
    // forms are not affected.
    if (chimeraVerificationRequired && continueButton != null) {
      continueButton.setEnabled(false);
      continueButton.setAlpha(0.55f);
    }
  }

  /**
   * A fixed fallback message in Arabic or English, chosen by LanguageManager.isArabic.
   */
  private String getChimeraVerificationFailedMessage() {
    if (LanguageManager.isArabic(this)) {
      return "لم يكتمل تحقق ChimeraTool. يرجى مراجعة رسالة Chimera والمحاولة مرة أخرى.";
    }

    return "ChimeraTool verification was not completed. Please review the Chimera message and try again.";
  }

  /**
   * Strips HTML from the server message through Html.fromHtml, so "<b>Done</b>" becomes "Done". In
   * Arabic, a message mentioning "unusual activity" or "temporarily deactivated" is replaced by a
   * fixed Arabic explanation; every other message is returned stripped but otherwise unchanged.
   */
  private String getChimeraDisplayMessage(String rawMessage) {
    if (rawMessage == null || rawMessage.trim().isEmpty()) {
      return getChimeraVerificationFailedMessage();
    }

    String cleanMessage = Html.fromHtml(
            rawMessage,
            Html.FROM_HTML_MODE_LEGACY
    ).toString().trim();

    // The keyword match is done on the lowercased plain text, so markup or capitals in the raw
    // message do not prevent it.
    if (LanguageManager.isArabic(this)) {
      String lowerMessage = cleanMessage.toLowerCase(Locale.US);

      if (lowerMessage.contains("unusual activity")
              || lowerMessage.contains("temporarily deactivated")) {

        return "لم يكتمل تحقق ChimeraTool.\n\nاكتشف Chimera نشاطًا غير معتاد على هذا الحساب وتم إيقاف عملية التحقق لأسباب أمنية.\n\nيرجى مراجعة البريد الإلكتروني المرتبط بحساب Chimera واتباع تعليمات إعادة التفعيل، ثم المحاولة مرة أخرى.";
      }
    }

    return cleanMessage;
  }

  /**
   * Holds one rendered input. Text fields fill editText and the regex, length and quantity limits.
   * Dropdowns fill spinner and optionValues, leaving regex null and the limits at 0. optionValues
   * index = spinner position - 1.
   */
  private static class FormField {
    String key;
    String submitKey;
    String label;
    String type;
    String regex;

    boolean required;

    int minLength;
    int maxLength;

    int minQuantity;
    int maxQuantity;

    /**
     * Exactly one of editText and spinner is set, and type says which.
     */
    EditText editText;
    Spinner spinner;
    List<String> optionValues;
  }

  /**
   * Affects only what is displayed; the stored label and the submit key stay unchanged. In Arabic,
   * labels that match exactly after trimming and lowercasing, such as " Qty ", map to string
   * resources. Other labels come back as given, untrimmed.
   */
  private String translateServiceFieldLabel(String label) {
    if (label == null || label.trim().isEmpty()) {
      return "";
    }

    if (!LanguageManager.isArabic(this)) {
      return label;
    }

    // Locale.US keeps the lowercasing independent of the device language.
    String lower = label.trim().toLowerCase(Locale.US);

    if (lower.equals("username") || lower.equals("user name")) {
      return getString(R.string.service_field_username);
    }

    if (lower.equals("quantity") || lower.equals("qty") || lower.equals("qnt")) {
      return getString(R.string.service_field_quantity);
    }

    if (lower.equals("action")) {
      return getString(R.string.service_field_action);
    }

    return label;
  }

  /**
   * Only the display text changes; addDropdownField keeps the untranslated option in values, so
   * the submitted value is the same in every language. Only Sell and Extend are mapped.
   */
  private String translateServiceDropdownOption(String option) {
    if (option == null || option.trim().isEmpty()) {
      return "";
    }

    if (!LanguageManager.isArabic(this)) {
      return option;
    }

    // Matching ignores case.
    String trimmedOption = option.trim();

    if (trimmedOption.equalsIgnoreCase("Sell")) {
      return getString(R.string.service_action_sell);
    }

    if (trimmedOption.equalsIgnoreCase("Extend")) {
      return getString(R.string.service_action_extend);
    }

    return option;
  }
}
