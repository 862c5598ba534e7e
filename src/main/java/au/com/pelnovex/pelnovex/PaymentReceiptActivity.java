/*
 * Displays a payment receipt built only from intent extras: the reference, the payment id and the
 * total with its currency symbol. The track button simply closes the screen.
 */
package au.com.pelnovex.pelnovex;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import au.com.pelnovex.utils.Common;

public class PaymentReceiptActivity extends AppCompatActivity {
    TextView refTxt, transactionIdTxt, amountTxt;
    AppCompatButton trackBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_payment_receipt);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        Intent intent = getIntent();
        // Missing numeric extras default to 0, and missing string extras come back null.
        int paymentId = intent.getIntExtra("paymentId", 0);
        double total = intent.getDoubleExtra("total", 0);
        String refId = intent.getStringExtra("refId");
        String currency = intent.getStringExtra("currency");

        refTxt = (TextView) findViewById(R.id.refTxt);
        transactionIdTxt = (TextView) findViewById(R.id.transactionIdTxt);
        amountTxt = (TextView) findViewById(R.id.amountTxt);
        trackBtn = (AppCompatButton) findViewById(R.id.trackBtn);
        trackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing returns to whichever screen started this one.
                finish();
            }
        });

        refTxt.setText(refId);
        transactionIdTxt.setText("Transaction ID: " + paymentId);
        // For example, a total of 12.5 is shown as the symbol for the currency, a space, then
        // twoDigitStr(12.5).
        amountTxt.setText(Common.getCurrencySymbol(currency) + " " + Common.twoDigitStr(total));
    }
}
