/*
 * Collects a name and an email, checks that neither is blank, and returns them trimmed with
 * RESULT_OK before finishing. No request is sent from here; the caller gets the values through its
 * result callback and decides what to do with them.
 */
package com.drarebex.entrenosolo.CompanyUsers;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.drarebex.entrenosolo.Global;
import com.drarebex.entrenosolo.R;

/**
 * Asks for the new user's name and email and hands them back (extras "name" and "email") to the
 * screen that started it for result 1001.
 */
public class SignUp extends AppCompatActivity
{
    /**
     * Kept as fields because the click listener reads them long after onCreate returns.
     */
    private EditText name;
    private EditText email;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_up);
        name = (EditText) findViewById(R.id.name);
        email = (EditText) findViewById(R.id.email);
        findViewById(R.id.btn_sign_up).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The single & checks both fields, so each empty one shows its error.
                if (IsFilled(name) & IsFilled(email))
                {
                    Intent data = new Intent();
                    // Trimmed, so "  Eva Ruiz " is returned as "Eva Ruiz"; IsFilled already
                    // rejected input made only of spaces.
                    data.putExtra("name", name.getText().toString().trim());
                    data.putExtra("email", email.getText().toString().trim());
                    setResult(RESULT_OK, data);
                    // A user who leaves with Back instead ends the screen with RESULT_CANCELED and
                    // no data.
                    finish();
                }
            }
        });
        Global.overrideFonts(this, findViewById(android.R.id.content));
    }

    /**
     * An empty field gets the required error.
     */
    private boolean IsFilled(EditText field)
    {
        // Trimming first means "   " counts as empty, gets the error, and keeps the form open.
        if (field.getText().toString().trim().length() == 0)
        {
            field.setError(getResources().getString(R.string.REQUIRED));
            return false;
        }
        return true;
    }
}
