package hev.sockstun;

import android.app.Activity;

// The screen LoginActivity opens once signed in.
public class MainActivity extends Activity {
}
