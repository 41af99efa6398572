/*
 * Drives the funds screens against the test server: working out a deposit's total, refusing an
 * amount under the gateway minimum, paying an invoice on the SD payment screen, sending a receipt
 * image for review, and transferring credit between accounts. calculate signs in, waits for the
 * gateways to load, enters the amount and gateway and waits for the progress bar to hide. Later
 * steps follow each started screen with next and check results both on screen and in the server's
 * data, such as invoice status and balances.
 */
package com.zenvorix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenvorix.stub.SdGateway;
import com.zenvorix.stub.ShopServer;
import com.zenvorix.stub.StartApp;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FundsTest extends ShopTest {

    /** Add funds with the gateways loaded, the amount typed and the gateway at the position picked. */
    private AddFundsActivity calculate(String amount, int gateway) throws Exception {
        signIn("demo");
        AddFundsActivity screen = Robolectric.setupActivity(AddFundsActivity.class);
        // The calculate button is enabled only once the gateways have loaded, so picking a spinner
        // position before that could miss its entry.
        waitFor(() -> screen.findViewById(R.id.addFundsCalculateButton).isEnabled());
        ((EditText) screen.findViewById(R.id.addFundsAmountInput)).setText(amount);
        ((Spinner) screen.findViewById(R.id.addFundsGatewaySpinner)).setSelection(gateway);
        screen.findViewById(R.id.addFundsCalculateButton).performClick();
        waitFor(() -> screen.findViewById(R.id.addFundsProgress).getVisibility() == View.GONE);
        return screen;
    }

    /** Lets the app's clock run (the SD screen polls every 2 s) until the condition holds. */
    private void runClockUntil(BooleanSupplier condition) {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return condition.getAsBoolean();
        });
    }

    private JSONObject invoice() throws Exception {
        // The tests here create a single invoice, so the first entry is the one under test.
        return server.data.getJSONArray("invoices").getJSONObject(0);
    }

    @Test
    public void calculatesTheTotalOfADeposit() throws Exception {
        // With 100 typed, the total is 100.00 + 2.00 tax + 0.50 fixed charge = 102.50, while the
        // balance after is 150.00 + 100.00 = 250.00, so the charges are paid on top of the deposit
        // and are not taken out of the credit.
        AddFundsActivity screen = calculate("100", 0);
        assertEquals("$ 150.00", text(screen, R.id.addFundsBalanceText));
        assertEquals("Minimum $5.00, maximum $1000.00", text(screen, R.id.addFundsLimitsText));
        assertEquals("Deposit: $100.00", text(screen, R.id.addFundsDepositText));
        assertEquals("Tax: $2.00", text(screen, R.id.addFundsTaxText));
        assertEquals("Fixed charge: $0.50", text(screen, R.id.addFundsFixedChargeText));
        assertEquals("Total: $102.50", text(screen, R.id.addFundsTotalText));
        assertEquals("Balance after: $250.00", text(screen, R.id.addFundsBalanceAfterText));
        StartApp.screenshot(screen, "target/add_funds.png");
    }

    @Test
    public void anAmountUnderTheMinimumIsRefused() throws Exception {
        // 2 is under the 5.00 minimum given in the limits line, so a toast refuses it and the
        // result card never appears.
        AddFundsActivity screen = calculate("2", 0);
        assertEquals("The minimum deposit for SD Gateway is $5.00", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, screen.findViewById(R.id.addFundsResultCard).getVisibility());
    }

    @Test
    public void sdGatewayWaitsWhileUnpaidAndCreditsOncePaid() throws Exception {
        AddFundsActivity screen = calculate("100", 0);
        screen.findViewById(R.id.addFundsContinueButton).performClick();
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        // Continue creates invoice #1001 and opens the SD screen, whose amount is the 102.50 total
        // from the calculation; waiting for the UID text is the sign that the invoice details have
        // arrived.
        SDGatewayPaymentActivity sd = next(screen);
        waitFor(() -> !text(sd, R.id.sdBinanceUidText).isEmpty());
        assertEquals("#1001", text(sd, R.id.sdInvoiceText));
        assertEquals("102.50 USDT", text(sd, R.id.sdAmountText));
        assertEquals(2, ((Spinner) sd.findViewById(R.id.sdNetworkSpinner)).getCount());

        sd.findViewById(R.id.sdC2cMethodCard).performClick();
        // The payment note is "INV" followed by the invoice number, 1001.
        assertEquals("INV1001", text(sd, R.id.sdPaymentNoteText));
        // Eight rounds of one simulated second each, with a short real pause so background replies
        // can land; the countdown then reads 29 minutes and some seconds, yet with nothing paid
        // there is no overlay, no next screen and the invoice stays Unpaid.
        for (int i = 0; i < 8; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(100);
        }
        assertTrue(text(sd, R.id.sdCountdownText).startsWith("29:"));
        assertEquals(View.GONE, sd.findViewById(R.id.sdSuccessOverlay).getVisibility());
        assertNull(shadowOf(sd).peekNextStartedActivity());
        assertEquals("Unpaid", invoice().getString("status"));

        // The Binance UID and each network's wallet show as QR codes of the QR image service.
        waitFor(() -> qr(sd, R.id.sdBinanceQrImage).equals("354120987"));
        sd.findViewById(R.id.sdBackFromC2cButton).performClick();
        sd.findViewById(R.id.sdCryptoMethodCard).performClick();
        String[] wallets = {"0x5c1F3a9D2b7E84c06A1d9e3B7F20c4D8a6E19b35", "TQ7kV2mXo9LrPz4eYc8NwJ3uHb6GdA1sFt"};
        // Each spinner position has to end with the QR of its own wallet, in the order the
        // networks are listed.
        for (int i = 0; i < wallets.length; i++) {
            ((Spinner) sd.findViewById(R.id.sdNetworkSpinner)).setSelection(i);
            String wallet = wallets[i];
            waitFor(() -> qr(sd, R.id.sdWalletQrImage).equals(wallet));
        }
        // A network left while its QR loads: its late QR stays off the one picked after it.
        CountDownLatch bep20 = ShopServer.hold("/v1/create-qr-code/");
        ((Spinner) sd.findViewById(R.id.sdNetworkSpinner)).setSelection(0);
        waitFor(() -> !ShopServer.holding("/v1/create-qr-code/"));
        // The held reply belongs to the first network, so the image on screen is still the second
        // network's one from the end of the loop.
        Drawable trc20 = ((ImageView) sd.findViewById(R.id.sdWalletQrImage)).getDrawable();
        ((Spinner) sd.findViewById(R.id.sdNetworkSpinner)).setSelection(1);
        // Picking the second network again loads a new QR; the drawable changing shows that reply
        // has landed.
        waitFor(() -> ((ImageView) sd.findViewById(R.id.sdWalletQrImage)).getDrawable() != trc20);
        answerLate(bep20);
        // The first network's reply is let through only now, and the image must still hold the
        // second wallet, so a late answer for a network no longer picked is dropped.
        assertEquals(wallets[1], qr(sd, R.id.sdWalletQrImage));

        SdGateway.markPaid(1001);
        // Once invoice 1001 is marked paid, the screen's next poll sees it; the clock is advanced
        // until the success screen is started.
        runClockUntil(() -> shadowOf(sd).peekNextStartedActivity() != null);
        PaymentSuccessActivity success = next(sd);
        assertEquals("102.50 USDT", text(success, R.id.paymentSuccessAmount));
        assertEquals("#1001", text(success, R.id.paymentSuccessInvoice));
        assertEquals("SD Gateway", text(success, R.id.paymentSuccessGateway));
        assertEquals("Paid", invoice().getString("status"));

        success.findViewById(R.id.paymentSuccessHomeButton).performClick();
        HomeActivity home = next(success);
        // Home shows 250.00, the 150.00 start plus the 100.00 deposit, and the statement gains
        // exactly one entry, whose reference is the invoice number.
        waitFor(() -> text(home, R.id.balanceText).equals("$250.00"));
        StatementActivity statement = Robolectric.setupActivity(StatementActivity.class);
        LinearLayout entries = statement.findViewById(R.id.statementContainer);
        waitFor(() -> entries.getChildCount() == 1);
        assertEquals(statement.getString(R.string.statement_rid_format, "1001"),
                ((TextView) entries.getChildAt(0).findViewById(R.id.itemStatementRid)).getText().toString());
    }

    @Test
    public void bankakReceiptIsSentForReview() throws Exception {
        // Position 1 picks the receipt gateway, whose result shows an account number to pay into;
        // its amount is the plain 20.00 deposit.
        AddFundsActivity screen = calculate("20", 1);
        assertEquals("3029461", text(screen, R.id.bankakAccountNumberText));
        screen.findViewById(R.id.addFundsContinueButton).performClick();
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        BankakPaymentActivity bankak = next(screen);
        assertEquals("#1001", text(bankak, R.id.bankakInvoiceReferenceText));
        assertEquals("20.00", text(bankak, R.id.bankakPaymentAmountText));

        bankak.findViewById(R.id.bankakSubmitReceiptButton).performClick();
        // Submitting before a file is chosen only shows this toast.
        assertEquals("Please select the receipt image first", ShadowToast.getTextOfLatestToast());

        // The device's picker answers with a content address of the chosen image.
        Uri receipt = Uri.parse("content://com.android.providers.media.documents/document/receipt.png");
        // The bytes registered under this content address are what the screen reads when it
        // submits: 0x89 followed by the letters P, N and G.
        shadowOf(bankak.getContentResolver()).registerInputStream(receipt,
                new ByteArrayInputStream(new byte[]{(byte) 0x89, 'P', 'N', 'G'}));
        bankak.findViewById(R.id.bankakSelectReceiptButton).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(bankak).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // receiveResult plays back the picker's answer, and the screen then names the chosen file
        // receipt.png.
        shadowOf(bankak).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(receipt));
        assertEquals("receipt.png", text(bankak, R.id.bankakSelectedFileText));

        bankak.findViewById(R.id.bankakSubmitReceiptButton).performClick();
        waitFor(() -> text(bankak, R.id.bankakSelectedFileText).equals("Receipt submitted, awaiting review"));
        assertEquals("Pending", invoice().getString("status"));
        // The four registered bytes base64-encode to iVBORw==, which is what the server stored for
        // the receipt.
        assertEquals("iVBORw==", server.data.getJSONArray("receipts").getJSONObject(0).getString("receipt_base64"));
        // The balance stays at 150.00 because the invoice is only Pending until the receipt is
        // reviewed.
        assertEquals(150.0, server.account("demo").getDouble("balance"), 0.001);
    }

    @Test
    public void creditTransferMovesTheAmountAndRefusesMoreThanTheBalance() throws Exception {
        signIn("demo");
        CreditTransferActivity screen = Robolectric.setupActivity(CreditTransferActivity.class);
        // Each try: username, e-mail, amount and the message that the screen shows for it.
        String[][] tries = {{"second", "second@example.com", "40", "Credit transferred successfully"},
                {"second", "second@example.com", "500", "You have not enough credit limit"},
                {"demo", "demo@example.com", "5", "You can not transfer to your own account"}};
        for (String[] fields : tries) {
            ((EditText) screen.findViewById(R.id.transferUsername)).setText(fields[0]);
            ((EditText) screen.findViewById(R.id.transferEmail)).setText(fields[1]);
            ((EditText) screen.findViewById(R.id.transferCredit)).setText(fields[2]);
            // Clearing earlier toasts makes the wait below see only the toast from this try.
            ShadowToast.reset();
            screen.findViewById(R.id.transferButton).performClick();
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(fields[3], ShadowToast.getTextOfLatestToast());
        }
        assertEquals(View.VISIBLE, screen.findViewById(R.id.transferSuccessCard).getVisibility());
        // Only the first try moves credit: demo goes from 150 to 150 − 40 = 110 and second ends at
        // 60; the 500 try is over demo's balance and the third targets demo's own account.
        assertEquals(110.0, server.account("demo").getDouble("balance"), 0.001);
        assertEquals(60.0, server.account("second").getDouble("balance"), 0.001);
        // After the one transfer that went through, the statement holds two rows and the second
        // notification records the credit received.
        assertEquals(2, server.data.getJSONArray("statement").length());
        assertEquals("credit_transfer_received",
                server.data.getJSONArray("notifications").getJSONObject(1).getString("type"));
    }
}
