package com.welrorix.facturacion.utiles;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.welrorix.facturacion.R;

/**
 * Stores the theme index under "theme" in "PreferenciasFactura" and applies it: 0 Theme_White, 1
 * Theme_Blue, 2 Theme_Calido.
 */
public class ThemeUtils extends Activity {

	private static int sTheme;
	public final static int THEME_DEFAULT = -1;

	private static SharedPreferences preferenciastheme;
	
	/**
	 * Change the current theme for the selected one.
	 * Manually enforces a restart of the activity
	 * @param activity The activity to be affected
	 * @param theme The theme to be applied
	 */
	public static void changeToTheme(Activity activity, int theme)
	{
		preferenciastheme = activity.getSharedPreferences("PreferenciasFactura", Context.MODE_PRIVATE);
		  SharedPreferences.Editor editor = preferenciastheme.edit();
		  editor.putInt("theme", theme);
		  // commit writes synchronously, so the restarted activity reads the new value.
		  editor.commit();
		
		// The theme is applied only when an activity is created, so the activity is finished and a
		// fresh instance of the same class is started.
		activity.finish();
		
		
		activity.startActivity(new Intent(activity, activity.getClass()));		
	}

	/**
	 * Set the theme of the activity, according to the configuration.
	 * Must be called BEFORE setContentView!
	 * @param activity The activity to be afected
	 */
	public static void onActivityCreateSetTheme(Activity activity)
	{
		
		preferenciastheme = activity.getSharedPreferences("PreferenciasFactura", Context.MODE_PRIVATE);
		  // Defaults to 0 (Theme_White) when nothing is saved. Any value outside 0-2, such as
		  // THEME_DEFAULT, leaves the activity's declared theme.
		  sTheme = preferenciastheme.getInt("theme", 0);
	
		switch (sTheme)
		{
		case 0:
			activity.setTheme(R.style.Theme_White);
			break;

		case 1:
			activity.setTheme(R.style.Theme_Blue);		
			break;

		case 2:
			activity.setTheme(R.style.Theme_Calido);
			break;

		default:
			break;
		}
	
	}

	
	/**
	 * Se asignan colores
	 * @param activity
	 */
	public static int getTextViewColor(Activity activity){
		
		// Returns a color resource id, not a color value; the caller has to resolve it. Unknown
		// theme values return R.color.black.
		int color= R.color.black;
		preferenciastheme = activity.getSharedPreferences("PreferenciasFactura", Context.MODE_PRIVATE);
		  sTheme = preferenciastheme.getInt("theme", 0);
	
		switch (sTheme)
		{
		case 0:
			color=R.color.dark_gray;
			break;

		case 1:
			color=R.color.gray_1;	
			break;
			
		case 2:
			color=R.color.text_form_calido_regular;
			break;

		default:
			break;
		}
		
		return color;
	}
	

}
