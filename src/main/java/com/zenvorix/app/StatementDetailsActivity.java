/*
 * Shows the details of one statement entry, identified by the statement_id intent extra, as a set
 * of optional cards for service, status, details, reply and reply date. onCreate closes the screen
 * with a toast when the id is missing or blank; otherwise it trims the id, shows it as the
 * reference line and calls loadStatementDetails. That method fetches on a background thread and
 * trims each field. On the UI thread it shows a card only for a non-empty field, with the status
 * passed through translateStatementOrderStatus and coloured by its raw value.
 */
package com.zenvorix.app;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

public class StatementDetailsActivity extends AppCompatActivity {

    private ProgressBar progress;
    private TextView referenceText;

    private TextView serviceText;
    private TextView statusText;
    private TextView detailsText;
    private TextView replyText;
    private TextView replyDateText;

    private LinearLayout serviceCard;
    private LinearLayout statusCard;
    private LinearLayout detailsCard;
    private LinearLayout replyCard;
    private LinearLayout replyDateCard;

    /**
     * Holds the trimmed id after onCreate's check; the loading thread reads it to build the
     * request path.
     */
    private String statementId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LanguageManager.applySavedLanguage(this);
        setContentView(R.layout.activity_statement_details);
        SystemBarsHelper.apply(this, findViewById(R.id.statementDetailsScrollView));
        LanguageManager.applyLayoutDirection(this);

        View rootView = findViewById(android.R.id.content);
        if (LanguageManager.isArabic(this)) {
            rootView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            rootView.setTextDirection(View.TEXT_DIRECTION_RTL);
        } else {
            rootView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            rootView.setTextDirection(View.TEXT_DIRECTION_LTR);
        }

        progress = findViewById(R.id.statementDetailsProgress);
        referenceText = findViewById(R.id.statementDetailsReference);

        serviceText = findViewById(R.id.statementServiceText);
        statusText = findViewById(R.id.statementStatusText);
        detailsText = findViewById(R.id.statementDetailsText);
        replyText = findViewById(R.id.statementReplyText);
        replyDateText = findViewById(R.id.statementReplyDateText);

        serviceCard = findViewById(R.id.statementServiceCard);
        statusCard = findViewById(R.id.statementStatusCard);
        detailsCard = findViewById(R.id.statementDetailsCard);
        replyCard = findViewById(R.id.statementReplyCard);
        replyDateCard = findViewById(R.id.statementReplyDateCard);

        statementId = getIntent().getStringExtra("statement_id");

        // Finishing here returns before the load, so no request is made without an id.
        if (statementId == null || statementId.trim().isEmpty()) {
            Toast.makeText(this, getString(R.string.statement_details_missing_id), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        statementId = statementId.trim();

        // The reference line is set before loading, so it shows even if the request fails.
        referenceText.setText(getString(R.string.statement_details_id_format, statementId));

        loadStatementDetails();
    }

    private void loadStatementDetails() {
        progress.setVisibility(View.VISIBLE);

        new Thread(() -> {
            try {
                String path = "statement_details.php?id=" + statementId;

                JSONObject json = Api.request(this, path);

                // A reply without success true becomes an exception that carries the server
                // message, or the localized failure text when there is none, so it reaches the
                // toast path.
                if (!json.optBoolean("success", false)) {
                    throw new Exception(json.optString("message", getString(R.string.statement_details_load_failed)));
                }

                // Trimming here means a field made only of spaces counts as empty and hides its
                // card.
                String service = json.optString("service", "").trim();
                String status = json.optString("status", "").trim();
                String details = json.optString("details", "").trim();
                String reply = json.optString("reply", "").trim();
                String replyDate = json.optString("reply_date", "").trim();

                runOnUiThread(() -> {
                    // Each card is shown or hidden explicitly, so its visibility before the answer
                    // arrives does not matter afterwards.
                    progress.setVisibility(View.GONE);

                    if (!service.isEmpty()) {
                        serviceText.setText(service);
                        serviceCard.setVisibility(View.VISIBLE);
                    } else {
                        serviceCard.setVisibility(View.GONE);
                    }

                    if (!status.isEmpty()) {
                        statusText.setText(translateStatementOrderStatus(status));

                        // The colour check compares the raw status ignoring case: success or
                        // completed takes the success colour, rejected, failed or cancelled takes
                        // danger, and any other value, such as pending, takes the warning colour.
                        if (status.equalsIgnoreCase("success") || status.equalsIgnoreCase("completed")) {
                            statusText.setTextColor(getColor(R.color.success));
                        } else if (status.equalsIgnoreCase("rejected")
                                || status.equalsIgnoreCase("failed")
                                || status.equalsIgnoreCase("cancelled")) {
                            statusText.setTextColor(getColor(R.color.danger));
                        } else {
                            statusText.setTextColor(getColor(R.color.warning));
                        }

                        statusCard.setVisibility(View.VISIBLE);
                    } else {
                        statusCard.setVisibility(View.GONE);
                    }

                    if (!details.isEmpty()) {
                        detailsText.setText(details);
                        detailsCard.setVisibility(View.VISIBLE);
                    } else {
                        detailsCard.setVisibility(View.GONE);
                    }

                    if (!reply.isEmpty()) {
                        replyText.setText(reply);
                        replyCard.setVisibility(View.VISIBLE);
                    } else {
                        replyCard.setVisibility(View.GONE);
                    }

                    if (!replyDate.isEmpty()) {
                        replyDateText.setText(replyDate);
                        replyDateCard.setVisibility(View.VISIBLE);
                    } else {
                        replyDateCard.setVisibility(View.GONE);
                    }
                });

            } catch (Exception e) {
                // On failure only the progress bar is hidden and a toast is shown; the cards keep
                // the visibility the layout gave them and the screen stays open.
                runOnUiThread(() -> {
                    progress.setVisibility(View.GONE);
                    Toast.makeText(
                            this,
                            e.getMessage() == null ? getString(R.string.statement_details_load_failed) : e.getMessage(),
                            Toast.LENGTH_LONG
                    ).show();
                });
            }
        }).start();
    }

    /**
     * Maps known status words, compared ignoring case, to localized labels; some accept two
     * spellings, such as canceled and cancelled, or processing and in process. An unknown status
     * such as on hold is returned unchanged, and null or blank gives an empty string.
     */
    private String translateStatementOrderStatus(String status) {
        if (status == null || status.trim().isEmpty()) {
            return "";
        }

        if (status.equalsIgnoreCase("success")) {
            return getString(R.string.statement_details_status_success);
        }

        if (status.equalsIgnoreCase("completed")) {
            return getString(R.string.statement_details_status_completed);
        }

        if (status.equalsIgnoreCase("rejected")) {
            return getString(R.string.statement_details_status_rejected);
        }

        if (status.equalsIgnoreCase("failed")) {
            return getString(R.string.statement_details_status_failed);
        }

        if (status.equalsIgnoreCase("cancelled")
                || status.equalsIgnoreCase("canceled")) {
            return getString(R.string.statement_details_status_cancelled);
        }

        if (status.equalsIgnoreCase("pending")) {
            return getString(R.string.statement_details_status_pending);
        }

        if (status.equalsIgnoreCase("processing")
                || status.equalsIgnoreCase("in process")) {
            return getString(R.string.statement_details_status_processing);
        }

        if (status.equalsIgnoreCase("accepted")) {
            return getString(R.string.statement_details_status_accepted);
        }

        if (status.equalsIgnoreCase("replied")) {
            return getString(R.string.statement_details_status_replied);
        }

        return status;
    }
}
