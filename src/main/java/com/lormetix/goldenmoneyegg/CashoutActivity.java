/*
 * Turns a point balance kept in default shared preferences into a cash-out request. Each amount
 * button checks the stored balance, less points already reserved by uploads in flight, against a
 * fixed cost, then asks for a payout email in a dialog. On create, the activity registers a
 * Firebase Authentication account under a randomly numbered address. uploadFirebaseCoins later
 * signs in with that same address and writes the amount and the email as two children under
 * Users/<uid>. Points leave the stored balance only after the amount write succeeds; until then
 * pendingCashoutPointsInt holds them back from later checks.
 */
package com.lormetix.goldenmoneyegg;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.Random;

public class CashoutActivity extends AppCompatActivity {

    private TextView pointsText;
    /**
     * Cost in points of the option last pressed. Each button handler sets it, and
     * uploadFirebaseCoins reads it when a dialog is confirmed, so the amount uploaded is whatever
     * the most recent press chose.
     */
    int cashoutPointsInt;
    /**
     * Points in uploads not yet finished. uploadFirebaseCoins adds to it, and the sign-in failure,
     * amount-write success and amount-write failure paths each remove the same amount. Every
     * eligibility check subtracts it from the stored balance.
     */
    int pendingCashoutPointsInt;
    /**
     * Email from the confirmed dialog. uploadFirebaseCoins takes no parameters, so the dialog
     * hands the email over through this field.
     */
    String paypalEmailString;
    EditText paypalEmail;

    /**
     * Title of the dialog a button handler opened last, reused by showAlertDialogAgain so the
     * retry dialog names the same amount.
     */
    private String AlertDialogTitle;

    private String currentUserID;

    private FirebaseAuth mAuth;

    private DatabaseReference RootRef;

    private DatabaseReference UsersRef;

    private ProgressDialog progressDialogCA;

    private ProgressBar progressBarCA;

    /**
     * Random number from 0 to 1000000 inclusive, drawn once per onCreate; it is used only to build
     * emailStringCreated.
     */
    private int randomInt;

    /**
     * Address of the account registered in onCreate. uploadFirebaseCoins signs in with it, so it
     * must not change between creation and upload.
     */
    private String emailStringCreated;


    /**
     * Shows the stored balance, prepares database references, and starts registering a new auth
     * account whose address carries a fresh random number, so each creation of the activity tries
     * a different account.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cashout);

        pointsText =  findViewById(R.id.pointsText);

        progressBarCA = findViewById(R.id.progressBarCA);

        String points = getDefaults("pointsKey",getApplicationContext());

        pointsText.setText(points);

        mAuth = FirebaseAuth.getInstance();

        RootRef = FirebaseDatabase.getInstance().getReference();

        // Parent node for every upload; each request writes its values under the signed-in
        // account's uid.
        UsersRef = FirebaseDatabase.getInstance().getReference().child("Users");

        Random rand = new Random();
        // nextInt(1000001) yields 0 through 1000000; a draw of 4521 puts "4521" right after the
        // fixed prefix of the address.
        randomInt = rand.nextInt(1000000 + 1);
        emailStringCreated = "xyzemail"+randomInt+"@gmail.com";

        //password for Firebase temp user creation
        String passwordNeeded = "PASSWORD_PLACEHOLDER";

        // Registration runs asynchronously and needs no success action here, since the upload
        // signs in again with the same address. If the address was already registered by an
        // earlier draw of the same number, the task fails and only a toast reports it.
        mAuth.createUserWithEmailAndPassword(emailStringCreated, passwordNeeded)

                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {

                        }
                        else {
                            // The toast shows the exception's toString, which includes its class
                            // name and message.
                            String errorMsg = task.getException().toString();
                            Toast.makeText(getApplicationContext(), "Error :"+errorMsg, Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    /**
     * Reserves the chosen amount, signs in to the account registered on create, then writes the
     * amount and the email under that uid with a shared random suffix. Three nested async
     * callbacks decide the outcome; only a successful amount write deducts points from the stored
     * balance.
     */
    private void uploadFirebaseCoins(){
        // Copied into final locals so the callbacks, which run later and must capture effectively
        // final values, use the amount and email of this request even if the fields change
        // meanwhile.
        final int cashoutPoints = cashoutPointsInt;
        final String cashoutEmail = paypalEmailString;
        // Reserve before any network work. With a stored 25000 and a pending 10000, a later 18000
        // press sees 25000 - 10000 = 15000, which is below 18000, so it is refused.
        pendingCashoutPointsInt += cashoutPoints;

        //password for Firebase temp user creation
        String passwordNeeded = "PASSWORD_PLACEHOLDER";

        // Sign-in needs the account from onCreate to exist. If registration failed, this task
        // fails and the else branch releases the reservation.
        mAuth.signInWithEmailAndPassword(emailStringCreated, passwordNeeded).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {

                if (task.isSuccessful()) {

                    String currentUserID = mAuth.getCurrentUser().getUid();

                    Random rand = new Random();
                    // Fresh suffix, separate from the field of the same name, pairing this
                    // request's keys: a draw of 77 gives "Coins 77" and "Paypal Email 77". Two
                    // requests drawing the same number write to the same keys.
                    int randomInt = rand.nextInt(1000000 + 1);

                    // The amount is stored as a string, for example "10000".
                    UsersRef.child(currentUserID).child("Coins "+randomInt).setValue(String.valueOf(cashoutPoints))
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    if (task.isSuccessful())
                                    {
                                        Toast.makeText(getApplicationContext(), "Success !!. Your Payment to your Paypal account will be sent with in 24 hours" , Toast.LENGTH_LONG).show();
                                        progressBarCA.setVisibility(View.INVISIBLE);

                                        // Release the reservation before subtractPoints lowers the
                                        // stored balance, so the points count once. A 10000
                                        // request drops pending by 10000 and the stored value by
                                        // 10000; both run on the main thread.
                                        pendingCashoutPointsInt -= cashoutPoints;
                                        subtractPoints(cashoutPoints);
                                    }
                                    else {
                                        Toast.makeText(getApplicationContext(), "Error !!. Your Payment Could Not Be Processed. Please make sure you are connected to a strong Internet Connection" , Toast.LENGTH_LONG).show();
                                        progressBarCA.setVisibility(View.INVISIBLE);
                                        // On failure only the reservation is released; the stored
                                        // balance stays unchanged, so the same points can be
                                        // requested again.
                                        pendingCashoutPointsInt -= cashoutPoints;
                                    }
                                }
                            });

                    // Runs alongside the amount write. Its result changes neither the balance, the
                    // progress bar nor any toast.
                    UsersRef.child(currentUserID).child("Paypal Email "+randomInt).setValue(cashoutEmail)
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    if (task.isSuccessful())
                                    {
                                    }
                                }
                            });
                }

                else {
                    String errorMsg = task.getException().toString();
                    Toast.makeText(getApplicationContext(), "Error! .."+errorMsg, Toast.LENGTH_LONG).show();
                    // A failed sign-in releases the reservation, which makes the points available
                    // to the next button check again.
                    pendingCashoutPointsInt -= cashoutPoints;
                }

            }
        });
    }

    /**
     * Handles the 1$ option at 10000 points. A stored 12000 with nothing pending passes, since
     * 12000 >= 10000, and opens the email dialog; a stored 9999 shows only the not-enough toast.
     */
    public void oneDollarClicked(View v){
        cashoutPointsInt = 10000;
        String points = getDefaults("pointsKey",getApplicationContext());
        // Integer.valueOf throws NumberFormatException when no balance is stored (getDefaults
        // returns null) or the stored text is not an integer.
        Integer pointsInt = Integer.valueOf(points);
        // Subtracting pending points keeps a second request from counting points already reserved
        // by an unfinished upload.
        if (pointsInt - pendingCashoutPointsInt >= cashoutPointsInt) {
            //these lines will only run if the user has enough coins. Display the AlertDialog

            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
            // Saved for showAlertDialogAgain, which has no other way to know which amount was
            // chosen.
            AlertDialogTitle = "Paypal Cash-Out For 1$";
            builder.setTitle("Paypal Cash-Out For 1$");

            // A local EditText that shadows the field of the same name; the positive-button
            // listener reads this one.
            final EditText paypalEmail = new EditText(this);
            paypalEmail.setHint("Enter Your Paypal Email");
            builder.setView(paypalEmail);

            builder.setPositiveButton("CASH-OUT", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    // AlertDialog closes on any button press, so an empty entry reopens a fresh
                    // dialog through showAlertDialogAgain instead of leaving the user with
                    // nothing.
                    if (TextUtils.isEmpty(paypalEmail.getText().toString())) {

                        Toast.makeText(CashoutActivity.this, "Please Write Your Paypal Email Address", Toast.LENGTH_LONG).show();

                        showAlertDialogAgain();
                    }
                    else {
                        // Shown before the upload starts; only the two outcomes of the amount
                        // write hide it again.
                        progressBarCA.setVisibility(View.VISIBLE);

                        paypalEmailString = paypalEmail.getText().toString();

                        uploadFirebaseCoins();
                    }
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            builder.show();
        } else{
            Toast.makeText(this, "You do not have enough coins !!", Toast.LENGTH_LONG).show();
        }

    }
    /**
     * Same flow as oneDollarClicked for 18000 points. A stored 20000 with 5000 pending gives
     * 15000, below 18000, so only the toast appears.
     */
    public void twoDollarClicked(View v){
        cashoutPointsInt = 18000;
        String points = getDefaults("pointsKey",getApplicationContext());
        Integer pointsInt = Integer.valueOf(points);
        if (pointsInt - pendingCashoutPointsInt >= cashoutPointsInt) {
            //these lines will only run if the user has enough coins. Display the AlertDialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
            // Kept for the retry dialog, as in the other handlers.
            AlertDialogTitle = "Paypal Cash-Out For 2$";
            builder.setTitle("Paypal Cash-Out For 2$");

            final EditText paypalEmail = new EditText(this);
            paypalEmail.setHint("Enter Your Paypal Email");
            builder.setView(paypalEmail);

            builder.setPositiveButton("CASH-OUT", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    if (TextUtils.isEmpty(paypalEmail.getText().toString())) {

                        Toast.makeText(CashoutActivity.this, "Please Write Your Paypal Email Address", Toast.LENGTH_LONG).show();

                        showAlertDialogAgain();
                    }
                    else {
                        progressBarCA.setVisibility(View.VISIBLE);

                        paypalEmailString = paypalEmail.getText().toString();

                        uploadFirebaseCoins();
                    }
                }
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            builder.show();
        } else{
            Toast.makeText(this, "You do not have enough coins !!", Toast.LENGTH_LONG).show();
        }


    }
    /**
     * Same flow as oneDollarClicked for 40000 points. A stored 40000 with nothing pending passes,
     * because the check uses >=.
     */
    public void fiveDollarClicked(View v){
        cashoutPointsInt = 40000;
        String points = getDefaults("pointsKey",getApplicationContext());
        Integer pointsInt = Integer.valueOf(points);
        // Equal values pass: 40000 - 0 >= 40000 opens the dialog.
        if (pointsInt - pendingCashoutPointsInt >= cashoutPointsInt) {
            //these lines will only run if the user has enough coins. Display the AlertDialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
            AlertDialogTitle = "Paypal Cash-Out For 5$";
            builder.setTitle("Paypal Cash-Out For 5$");

            final EditText paypalEmail = new EditText(this);
            paypalEmail.setHint("Enter Your Paypal Email");
            builder.setView(paypalEmail);

            builder.setPositiveButton("CASH-OUT", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    if (TextUtils.isEmpty(paypalEmail.getText().toString())) {

                        Toast.makeText(CashoutActivity.this, "Please Write Your Paypal Email Address", Toast.LENGTH_LONG).show();

                        showAlertDialogAgain();
                    }
                    else {
                        progressBarCA.setVisibility(View.VISIBLE);

                        paypalEmailString = paypalEmail.getText().toString();

                        uploadFirebaseCoins();
                    }
                }
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            builder.show();
        } else{
            Toast.makeText(this, "You do not have enough coins !!", Toast.LENGTH_LONG).show();
        }

    }
    /**
     * Same flow as oneDollarClicked for 78000 points. A stored 100000 with an 18000 request
     * pending leaves 82000, enough to open the dialog.
     */
    public void tenDollarClicked(View v){
        cashoutPointsInt = 78000;
        String points = getDefaults("pointsKey",getApplicationContext());
        Integer pointsInt = Integer.valueOf(points);
        if (pointsInt - pendingCashoutPointsInt >= cashoutPointsInt) {
            //these lines will only run if the user has enough coins. Display the AlertDialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
            AlertDialogTitle = "Paypal Cash-Out For 10$";
            builder.setTitle("Paypal Cash-Out For 10$");

            final EditText paypalEmail = new EditText(this);
            paypalEmail.setHint("Enter Your Paypal Email");
            builder.setView(paypalEmail);

            builder.setPositiveButton("CASH-OUT", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    if (TextUtils.isEmpty(paypalEmail.getText().toString())) {

                        Toast.makeText(CashoutActivity.this, "Please Write Your Paypal Email Address", Toast.LENGTH_LONG).show();

                        showAlertDialogAgain();
                    }
                    else {
                        progressBarCA.setVisibility(View.VISIBLE);

                        paypalEmailString = paypalEmail.getText().toString();

                        uploadFirebaseCoins();
                    }
                }
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            builder.show();
        } else{
            Toast.makeText(this, "You do not have enough coins !!", Toast.LENGTH_LONG).show();
        }

    }
    /**
     * Same flow as oneDollarClicked for 197000 points. A stored 196999 with nothing pending fails
     * the check by one point and shows the toast.
     */
    public void twentyfiveDollarClicked(View v){
        cashoutPointsInt = 197000;
        String points = getDefaults("pointsKey",getApplicationContext());
        Integer pointsInt = Integer.valueOf(points);
        if (pointsInt - pendingCashoutPointsInt >= cashoutPointsInt) {
            //these lines will only run if the user has enough coins. Display the AlertDialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
            AlertDialogTitle = "Paypal Cash-Out For 25$";
            builder.setTitle("Paypal Cash-Out For 25$");

            final EditText paypalEmail = new EditText(this);
            paypalEmail.setHint("Enter Your Paypal Email");
            builder.setView(paypalEmail);

            builder.setPositiveButton("CASH-OUT", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    if (TextUtils.isEmpty(paypalEmail.getText().toString())) {

                        Toast.makeText(CashoutActivity.this, "Please Write Your Paypal Email Address", Toast.LENGTH_LONG).show();

                        showAlertDialogAgain();
                    }
                    else {
                        progressBarCA.setVisibility(View.VISIBLE);

                        paypalEmailString = paypalEmail.getText().toString();

                        uploadFirebaseCoins();
                    }
                }
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            builder.show();
        } else{
            Toast.makeText(this, "You do not have enough coins !!", Toast.LENGTH_LONG).show();
        }

    }
    /**
     * Same flow as oneDollarClicked for 392000 points, the largest option. A stored 400000 passes
     * only while reserved points stay at 8000 or fewer.
     */
    public void fiftyDollarClicked(View v){
        // cashoutPointsInt is set before the balance check, so even a refused press changes the
        // amount that a later retry dialog would upload.
        cashoutPointsInt = 392000;
        String points = getDefaults("pointsKey",getApplicationContext());
        Integer pointsInt = Integer.valueOf(points);
        if (pointsInt - pendingCashoutPointsInt >= cashoutPointsInt) {
            //these lines will only run if the user has enough coins. Display the AlertDialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
            AlertDialogTitle = "Paypal Cash-Out For 50$";
            builder.setTitle("Paypal Cash-Out For 50$");

            final EditText paypalEmail = new EditText(this);
            paypalEmail.setHint("Enter Your Paypal Email");
            builder.setView(paypalEmail);

            builder.setPositiveButton("CASH-OUT", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    if (TextUtils.isEmpty(paypalEmail.getText().toString())) {

                        Toast.makeText(CashoutActivity.this, "Please Write Your Paypal Email Address", Toast.LENGTH_LONG).show();

                        showAlertDialogAgain();
                    }
                    else {
                        progressBarCA.setVisibility(View.VISIBLE);

                        paypalEmailString = paypalEmail.getText().toString();

                        uploadFirebaseCoins();
                    }
                }
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            builder.show();
        } else{
            Toast.makeText(this, "You do not have enough coins !!", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Re-reads the stored balance instead of reusing the one checked earlier, so deductions from
     * other finished uploads are included. A stored 30000 minus 18000 saves "12000" and shows it.
     * The parameter shadows the field of the same name.
     */
    private void subtractPoints (int cashoutPointsInt) {
        String points = getDefaults("pointsKey",getApplicationContext());
        Integer pointsInt = Integer.valueOf(points);

        Integer subtractedPoints = pointsInt - cashoutPointsInt;

        String subtractedPointsString = String.valueOf(subtractedPoints);
        // Saved as a decimal string, matching what getDefaults callers parse with Integer.valueOf.
        setDefaults("pointsKey",subtractedPointsString,getApplicationContext());

        pointsText.setText(subtractedPointsString);

    }

    /**
     * Rebuilds the email dialog with the title saved by the last button handler. The amount still
     * comes from cashoutPointsInt, and the balance is not checked again here. Unlike the first
     * dialog, an empty entry here only shows a toast, and the closed dialog is not reopened.
     */
    private void showAlertDialogAgain(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
        builder.setTitle(AlertDialogTitle);

        final EditText paypalEmail = new EditText(this);
        paypalEmail.setHint("Enter Your Paypal Email Address");
        builder.setView(paypalEmail);

        builder.setPositiveButton("CASH-OUT", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                if (TextUtils.isEmpty(paypalEmail.getText().toString())) {

                    Toast.makeText(CashoutActivity.this, "Please Write Your Paypal Email Address", Toast.LENGTH_LONG).show();
                }
                else {
                    // Same hand-off as the first dialogs: show progress, store the email in the
                    // field, then upload.
                    progressBarCA.setVisibility(View.VISIBLE);

                    paypalEmailString = paypalEmail.getText().toString();

                    uploadFirebaseCoins();
                }
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * commit writes synchronously, so a getDefaults call right after it, such as the next button
     * check, reads the new value.
     */
    public static void setDefaults(String key, String value, Context context) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putString(key, value);
        prefs.commit();
    }
    /**
     * Returns null when the key is absent. Every caller parses the result as an integer, so
     * "pointsKey" must hold a decimal integer string before any cash-out button is used.
     */
    public static String getDefaults(String key, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(key, null);
    }
}
