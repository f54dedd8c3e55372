/*
 * STAND-IN FOR THE AmbilWarna COLOUR PICKER LIBRARY (yuku.ambilwarna; not its code: no registry serves it).
 * A small working colour-picker dialog built in code, no layout: a preview strip and three SeekBars for red,
 * green and blue, starting from the given colour. OK hands the picked (opaque) colour to listener.onOk(dialog,
 * colour); Cancel or the back key calls listener.onCancel(dialog).
 */
package yuku.ambilwarna;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.view.View;

public class AmbilWarnaDialog {

	public interface OnAmbilWarnaListener {
		void onCancel(AmbilWarnaDialog dialog);

		void onOk(AmbilWarnaDialog dialog, int color);
	}

	private final AlertDialog dialog;
	private final OnAmbilWarnaListener listener;
	private final SeekBar[] barras = new SeekBar[3];
	private final View muestra;

	public AmbilWarnaDialog(Context context, int color, OnAmbilWarnaListener listener) {
		this.listener = listener;
		float densidad = context.getResources().getDisplayMetrics().density;
		int margen = (int) (16 * densidad);

		LinearLayout raiz = new LinearLayout(context);
		raiz.setOrientation(LinearLayout.VERTICAL);
		raiz.setPadding(margen, margen, margen, 0);

		muestra = new View(context);
		raiz.addView(muestra, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (48 * densidad)));

		String[] nombres = { "R", "G", "B" };
		int[] valores = { Color.red(color), Color.green(color), Color.blue(color) };
		SeekBar.OnSeekBarChangeListener cambio = new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				muestra.setBackgroundColor(getColor());
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		};
		for (int i = 0; i < 3; i++) {
			LinearLayout fila = new LinearLayout(context);
			fila.setOrientation(LinearLayout.HORIZONTAL);
			fila.setPadding(0, margen / 2, 0, 0);
			TextView etiqueta = new TextView(context);
			etiqueta.setText(nombres[i]);
			etiqueta.setMinWidth(margen * 2);
			fila.addView(etiqueta);
			barras[i] = new SeekBar(context);
			barras[i].setMax(255);
			barras[i].setProgress(valores[i]);
			fila.addView(barras[i], new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
			raiz.addView(fila);
		}
		// Listeners only once all three bars exist, since each change reads all three.
		for (SeekBar barra : barras) {
			barra.setOnSeekBarChangeListener(cambio);
		}
		muestra.setBackgroundColor(getColor());

		dialog = new AlertDialog.Builder(context)
				.setView(raiz)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						AmbilWarnaDialog.this.listener.onOk(AmbilWarnaDialog.this, getColor());
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						AmbilWarnaDialog.this.listener.onCancel(AmbilWarnaDialog.this);
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface d) {
						AmbilWarnaDialog.this.listener.onCancel(AmbilWarnaDialog.this);
					}
				})
				.create();
	}

	/** The colour the bars show now, opaque. */
	private int getColor() {
		return Color.rgb(barras[0].getProgress(), barras[1].getProgress(), barras[2].getProgress());
	}

	public void show() {
		dialog.show();
	}
}
