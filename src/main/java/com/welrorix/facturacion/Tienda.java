/*
 * Shows a store screen for one-time purchases and donations, and keeps each purchase as a
 * per-device digest in SharedPreferences. onCreate reads those stored markers first: items already
 * marked as owned get the green "acquired" look, and the rest get click listeners that start a
 * purchase through Anuncios.comprarVersionPlus. cargarPrecios then asks the billing service, on a
 * background thread, for owned items and prices. It rewrites each stored marker to match what the
 * service reports, so the markers drift from billing only until the next successful query.
 * onActivityResult passes the purchase flow's result to the helper of the last purchase that was
 * started.
 */
package com.welrorix.facturacion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.welrorix.facturacion.pagos.IabHelper;
import com.welrorix.facturacion.pagos.IabResult;
import com.welrorix.facturacion.pagos.Inventory;
import com.welrorix.facturacion.pagos.SkuDetails;
import com.welrorix.facturacion.utiles.Anuncios;
import com.welrorix.facturacion.utiles.DialogoResultado;
import com.welrorix.facturacion.utiles.Md5Encrip;
import com.welrorix.facturacion.utiles.ThemeUtils;

import java.util.ArrayList;

/**
 * The static helpers below are public, so other screens can test or set purchase markers without
 * opening this activity.
 */
public class Tienda extends Activity {

	/**
	 * These product IDs must match the ones defined in the billing console. The ad-removal product
	 * is written inline as "quitarpublicidad_1" wherever it is used.
	 */
	public final static String SKU_OCULTAR_APPS = "ocultarapps_1";
	public final static String SKU_PERS_EMAIL = "personalizarmail_1";
	public final static String SKU_JUSTIFICANTE = "justificantedepago_1";
	public final static String SKU_DONACION1 = "donacion1";
	public final static String SKU_DONACION2 = "donacion2";
	/**
	 * Holds the helper returned by the most recent purchase click, so onActivityResult can reach
	 * it. It stays null until a buy button is pressed, and each new click replaces it.
	 */
	private IabHelper pagosHelper;
	private Activity ctx;

	/**
	 * Every purchase marker is stored in this one preferences file.
	 */
	private static final String NOMBRE_ARCH_PREF = "Pref";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme must be applied before setContentView inflates the layout, or the views would
		// use the default theme.
		ThemeUtils.onActivityCreateSetTheme(this);
		setContentView(R.layout.pantallapago);

		ctx = this;

		// Each product has the same branch: if it is already owned, paint it as acquired and
		// attach no listener; otherwise wire the button to start a purchase.
		if (Anuncios.isVersionPagoActivada(ctx)) {
			mostrarVerSinPublicidadAdquirida();
		} else {
			findViewById(R.id.btnPublicidad).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Passes the product ID and a callback that records the purchase and
							// updates the UI. The shown code does not decide when the callback
							// runs.
							pagosHelper = Anuncios.comprarVersionPlus(ctx,
									new Runnable() {

										@Override
										public void run() {
											// The flag is stored before the button is repainted
											// and ads are reloaded, so the ad reload sees the paid
											// state.
											Anuncios.activarVersionDePago(ctx);
											mostrarVerSinPublicidadAdquirida();
											Anuncios.cargarAnuncios(ctx);
										}
									}, "quitarpublicidad_1");
						}
					});
		}

		if (personalizarMenuAdquirido(ctx)) {
			mostrarAdquiridoOcultarApps();
		} else {
			findViewById(R.id.btnOcultarApps).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							pagosHelper = Anuncios.comprarVersionPlus(ctx,
									new Runnable() {

										@Override
										public void run() {
											// Along with the marker, buying this item also turns
											// off two ConfiguracionFactura display options.
											setAdquiridoPersonalizarMenu(ctx,
													true);

											ConfiguracionFactura
													.setMostrarControlGastos(
															ctx, false);
											ConfiguracionFactura
													.setMostrarTablon(ctx,
															false);

											mostrarAdquiridoOcultarApps();
										}
									}, SKU_OCULTAR_APPS);
						}
					});
		}

		if (personalizarEmailAdquirido(ctx)) {
			mostrarAdquiridoPersEmail();
		} else {
			findViewById(R.id.btnPersEmail).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							pagosHelper = Anuncios.comprarVersionPlus(ctx,
									new Runnable() {

										@Override
										public void run() {
											setAdquiridopersonalizarEmail(ctx,
													true);
											mostrarAdquiridoPersEmail();
										}
									}, SKU_PERS_EMAIL);
						}
					});
		}

		if (JustificanteAdquirido(ctx)) {
			mostrarAdquiridoJustificante();
		} else {
			findViewById(R.id.btnJustificante).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							pagosHelper = Anuncios.comprarVersionPlus(ctx,
									new Runnable() {

										@Override
										public void run() {
											setAdquiridoJustificante(ctx, true);
											mostrarAdquiridoJustificante();
										}
									}, SKU_JUSTIFICANTE);
						}
					});
		}

		// Donation buttons are always wired, because no purchase marker is kept for donations.
		// Their callbacks only show a thank-you toast.
		findViewById(R.id.btnDonacion1).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						pagosHelper = Anuncios.comprarVersionPlus(ctx,
								new Runnable() {

									@Override
									public void run() {
										Toast.makeText(Tienda.this,
												getString(R.string.Gracias),
												Toast.LENGTH_SHORT).show();
									}
								}, SKU_DONACION1);
					}
				});

		findViewById(R.id.btnDonacion2).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						pagosHelper = Anuncios.comprarVersionPlus(ctx,
								new Runnable() {

									@Override
									public void run() {
										Toast.makeText(Tienda.this,
												getString(R.string.Gracias),
												Toast.LENGTH_SHORT).show();
									}
								}, SKU_DONACION2);
					}
				});

		// Runs after the listeners are set, so the buttons respond while prices are still loading.
		// The remote check may later repaint buttons that onCreate set from local markers.
		cargarPrecios();

		Anuncios.cargarAnuncios(this);

		findViewById(R.id.imagenAyuda).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						DialogoResultado dR = new DialogoResultado(ctx);
						dR.mostrarResultado(getString(R.string.ayudaTienda));
						dR.show();
					}
				});
	}

	/**
	 * The loading overlay is shown at once. It is hidden only at the end of the inventory
	 * callback, which is reached only when billing setup succeeds.
	 */
	private void cargarPrecios() {
		findViewById(R.id.layCargando).setVisibility(View.VISIBLE);
		new Thread(new Runnable() {

			@Override
			public void run() {

				// This local helper shadows the field. It exists only for the price query, is
				// disposed when that query ends, and is never used by onActivityResult.
				final IabHelper pagosHelper = new IabHelper(ctx,
						Anuncios.getPublicKey());

				pagosHelper
						.startSetup(new IabHelper.OnIabSetupFinishedListener() {

							@Override
							public void onIabSetupFinished(IabResult result) {
								if (result.isSuccess()) {

									// Lists all six products, owned and not, so the query returns
									// details (prices) for each.
									ArrayList<String> skus = new ArrayList<String>();
									skus.add(SKU_OCULTAR_APPS);
									skus.add(SKU_PERS_EMAIL);
									skus.add("quitarpublicidad_1");
									skus.add(SKU_JUSTIFICANTE);
									skus.add(SKU_DONACION1);
									skus.add(SKU_DONACION2);

									// The true argument asks for product details along with
									// purchases; the getSkuDetails calls below depend on it.
									pagosHelper
											.queryInventoryAsync(
													true,
													skus,
													new IabHelper.QueryInventoryFinishedListener() {

														@Override
														public void onQueryInventoryFinished(
																IabResult result,
																final Inventory inventory) {

															if (result
																	.isSuccess()) {

																// For each non-donation product, billing is the
																// source of truth. Example: the service reports no
																// ad-removal purchase. The flag is deactivated, the
																// button gets the plain background, and the price is
																// shown if details came back, or the label is hidden
																// if not.
																if (inventory
																		.hasPurchase("quitarpublicidad_1")) {
																	// Adquirido
																	if (!Anuncios
																			.isVersionPagoActivada(ctx)) {
																		// This only happens when billing reports the
																		// purchase and the local flag was off, for example
																		// after reinstalling. If it was already on, onCreate
																		// painted it and nothing more is needed.
																		Anuncios.activarVersionDePago(ctx);

																		runOnUiThread(new Runnable() {

																			@Override
																			public void run() {
																				mostrarVerSinPublicidadAdquirida();
																				Anuncios.cargarAnuncios(ctx);
																			}
																		});
																	}

																} else {
																	// No
																	// adquirido
																	Anuncios.desactivarVersionPago(ctx);

																	// View changes are posted to the main thread because
																	// this callback may not run on it.
																	runOnUiThread(new Runnable() {

																		@Override
																		public void run() {

																			findViewById(
																					R.id.btnPublicidad)
																					.setBackgroundResource(
																							R.drawable.googleplaytext);

																			// A null result means the service returned no
																			// details for this product. The price label is then
																			// made invisible rather than showing stale text.
																			SkuDetails details = inventory
																					.getSkuDetails("quitarpublicidad_1");
																			if (details != null) {
																				((TextView) findViewById(R.id.txPrecioAnuncios))
																						.setText(details
																								.getPrice());
																				findViewById(
																						R.id.txPrecioAnuncios)
																						.setVisibility(
																								View.VISIBLE);
																			} else {
																				findViewById(
																						R.id.txPrecioAnuncios)
																						.setVisibility(
																								View.INVISIBLE);
																			}

																			Anuncios.cargarAnuncios(ctx);
																		}
																	});

																}

																// Same pattern as above: a reported purchase sets a
																// missing marker, and no purchase overwrites the
																// marker with the "not acquired" value. A purchase
																// that no longer appears is therefore revoked
																// locally.
																if (inventory
																		.hasPurchase(SKU_OCULTAR_APPS)) {
																	if (!personalizarMenuAdquirido(ctx)) {
																		setAdquiridoPersonalizarMenu(
																				ctx,
																				true);

																		runOnUiThread(new Runnable() {

																			@Override
																			public void run() {
																				mostrarAdquiridoOcultarApps();
																			}
																		});
																	}
																} else {
																	// Writing false here is not a no-op when the marker
																	// was already absent; it stores the digest of the
																	// fixed "noadquirido" text.
																	setAdquiridoPersonalizarMenu(
																			ctx,
																			false);

																	runOnUiThread(new Runnable() {

																		@Override
																		public void run() {
																			findViewById(
																					R.id.btnOcultarApps)
																					.setBackgroundResource(
																							R.drawable.googleplaytext);

																			SkuDetails details = inventory
																					.getSkuDetails(SKU_OCULTAR_APPS);
																			if (details != null) {
																				((TextView) findViewById(R.id.txPrecioApps))
																						.setText(details
																								.getPrice());
																				findViewById(
																						R.id.txPrecioApps)
																						.setVisibility(
																								View.VISIBLE);
																			} else {
																				findViewById(
																						R.id.txPrecioApps)
																						.setVisibility(
																								View.INVISIBLE);
																			}
																		}
																	});
																}

																// Unlike the two blocks above, these branches change
																// views directly rather than posting to
																// runOnUiThread.
																if (inventory
																		.hasPurchase(SKU_PERS_EMAIL)) {
																	if (!personalizarEmailAdquirido(ctx)) {
																		setAdquiridopersonalizarEmail(
																				ctx,
																				true);
																		mostrarAdquiridoPersEmail();
																	}
																} else {
																	setAdquiridopersonalizarEmail(
																			ctx,
																			false);
																	findViewById(
																			R.id.btnPersEmail)
																			.setBackgroundResource(
																					R.drawable.googleplaytext);

																	SkuDetails details = inventory
																			.getSkuDetails(SKU_PERS_EMAIL);
																	if (details != null) {
																		((TextView) findViewById(R.id.txPrecioPersEmail))
																				.setText(details
																						.getPrice());
																		findViewById(
																				R.id.txPrecioPersEmail)
																				.setVisibility(
																						View.VISIBLE);
																	} else {
																		findViewById(
																				R.id.txPrecioPersEmail)
																				.setVisibility(
																						View.INVISIBLE);
																	}
																}

																// Same revoke-or-grant logic, applied to the receipt
																// product.
																if (inventory
																		.hasPurchase(SKU_JUSTIFICANTE)) {
																	if (!JustificanteAdquirido(ctx)) {
																		setAdquiridoJustificante(
																				ctx,
																				true);

																		mostrarAdquiridoJustificante();
																	}
																} else {
																	setAdquiridoJustificante(
																			ctx,
																			false);

																	findViewById(
																			R.id.btnJustificante)
																			.setBackgroundResource(
																					R.drawable.googleplaytext);
																	SkuDetails details = inventory
																			.getSkuDetails(SKU_JUSTIFICANTE);
																	if (details != null) {
																		((TextView) findViewById(R.id.txPrecioJustificante))
																				.setText(details
																						.getPrice());
																		findViewById(
																				R.id.txPrecioJustificante)
																				.setVisibility(
																						View.VISIBLE);
																	} else {
																		findViewById(
																				R.id.txPrecioJustificante)
																				.setVisibility(
																						View.INVISIBLE);
																	}
																}

																// Donations have no owned state, so only their
																// prices are filled in, and only when details exist.
																SkuDetails detailsdona1 = inventory
																		.getSkuDetails(SKU_DONACION1);
																if (detailsdona1 != null) {
																	((TextView) findViewById(R.id.txPrecioDonacion1))
																			.setText(detailsdona1
																					.getPrice());
																	findViewById(
																			R.id.txPrecioDonacion1)
																			.setVisibility(
																					View.VISIBLE);
																}

																SkuDetails detailsdona2 = inventory
																		.getSkuDetails(SKU_DONACION2);
																if (detailsdona2 != null) {
																	((TextView) findViewById(R.id.txPrecioDonacion2))
																			.setText(detailsdona2
																					.getPrice());
																	findViewById(
																			R.id.txPrecioDonacion2)
																			.setVisibility(
																					View.VISIBLE);
																}

																// The helper is disposed on both success and
																// failure, before the overlay is hidden.
																pagosHelper
																		.dispose();
															} else {
																pagosHelper
																		.dispose();
															}

															// Hides the loading overlay whether or not the
															// inventory query succeeded.
															runOnUiThread(new Runnable() {

																@Override
																public void run() {
																	findViewById(
																			R.id.layCargando)
																			.setVisibility(
																					View.GONE);
																}
															});

														}
													});
								}
							}
						});

			}
		}).start();
	}

	/**
	 * The four mostrar methods each apply the same "acquired" look to one product: green
	 * background, and the price label replaced by the acquired text and made visible.
	 */
	private void mostrarVerSinPublicidadAdquirida() {
		findViewById(R.id.btnPublicidad).setBackgroundResource(
				R.drawable.googleplaytextgreen);
		((TextView) findViewById(R.id.txPrecioAnuncios))
				.setText(R.string.adquirido_mayus);
		findViewById(R.id.txPrecioAnuncios).setVisibility(View.VISIBLE);
	}

	private void mostrarAdquiridoOcultarApps() {
		findViewById(R.id.btnOcultarApps).setBackgroundResource(
				R.drawable.googleplaytextgreen);
		((TextView) findViewById(R.id.txPrecioApps))
				.setText(R.string.adquirido_mayus);
		findViewById(R.id.txPrecioApps).setVisibility(View.VISIBLE);
	}

	private void mostrarAdquiridoPersEmail() {
		findViewById(R.id.btnPersEmail).setBackgroundResource(
				R.drawable.googleplaytextgreen);
		((TextView) findViewById(R.id.txPrecioPersEmail))
				.setText(R.string.adquirido_mayus);
		findViewById(R.id.txPrecioPersEmail).setVisibility(View.VISIBLE);
	}

	private void mostrarAdquiridoJustificante() {
		findViewById(R.id.btnJustificante).setBackgroundResource(
				R.drawable.googleplaytextgreen);
		((TextView) findViewById(R.id.txPrecioJustificante))
				.setText(R.string.adquirido_mayus);
		findViewById(R.id.txPrecioJustificante).setVisibility(View.VISIBLE);
	}

	/**
	 * The billing purchase flow returns here. It must be forwarded to the helper that started it,
	 * or that helper never finishes the purchase.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			// Skips forwarding when no purchase was started in this activity instance. A
			// NullPointerException thrown inside the helper is only logged.
			if (pagosHelper != null) {
				pagosHelper.handleActivityResult(requestCode, resultCode, data);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The item counts as owned only if the stored string equals the MD5 digest of a fixed prefix,
	 * the value from Anuncios.getDeviceId, and a fixed suffix, recomputed on each call.
	 */
	public static boolean personalizarMenuAdquirido(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(NOMBRE_ARCH_PREF,
				MODE_PRIVATE);
		// Because the device ID is part of the digest, a copied preferences file matches only
		// where getDeviceId returns the same value.
		return pref.getString("hideApps", "").equals(
				Md5Encrip.encriptaEnMD5("ocultaraps" + Anuncios.getDeviceId(ctx)
						+ "propietario"));
	}

	/**
	 * Passing true stores the owner digest that personalizarMenuAdquirido compares against.
	 * Passing false stores the digest of a different fixed text, "noadquirido", instead of
	 * removing the key.
	 */
	public static void setAdquiridoPersonalizarMenu(Context ctx,
			boolean adquirido) {
		SharedPreferences pref = ctx.getSharedPreferences(NOMBRE_ARCH_PREF,
				MODE_PRIVATE);
		// commit writes synchronously, so a read right after this call sees the new value. Its
		// boolean result is ignored.
		pref.edit()
				.putString(
						"hideApps",
						adquirido ? Md5Encrip.encriptaEnMD5("ocultaraps"
								+ Anuncios.getDeviceId(ctx) + "propietario")
								: Md5Encrip.encriptaEnMD5("noadquirido"))
				.commit();
	}

	/**
	 * Works like personalizarMenuAdquirido, but uses its own key and builds the digest from a
	 * different text with the device ID appended.
	 */
	public static boolean personalizarEmailAdquirido(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(NOMBRE_ARCH_PREF,
				MODE_PRIVATE);
		return pref.getString("emailCustom", "").equals(
				Md5Encrip.encriptaEnMD5("propietariopersemail"
						+ Anuncios.getDeviceId(ctx)));
	}

	public static void setAdquiridopersonalizarEmail(Context ctx,
			boolean adquirido) {
		SharedPreferences pref = ctx.getSharedPreferences(NOMBRE_ARCH_PREF,
				MODE_PRIVATE);
		pref.edit()
				.putString(
						"emailCustom",
						adquirido ? Md5Encrip.encriptaEnMD5("propietariopersemail"
								+ Anuncios.getDeviceId(ctx)) : Md5Encrip
								.encriptaEnMD5("noadquirido")).commit();
	}

	/**
	 * Receipt ownership check. It uses the "justificante" key and its own prefix, so each
	 * product's marker is independent of the others.
	 */
	public static boolean JustificanteAdquirido(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(NOMBRE_ARCH_PREF,
				MODE_PRIVATE);
		return pref.getString("justificante", "").equals(
				Md5Encrip.encriptaEnMD5("propietariojustificante"
						+ Anuncios.getDeviceId(ctx)));
	}

	/**
	 * Its false value is the same "noadquirido" digest used by the other setters. Only the key
	 * tells the products apart.
	 */
	public static void setAdquiridoJustificante(Context ctx, boolean adquirido) {
		SharedPreferences pref = ctx.getSharedPreferences(NOMBRE_ARCH_PREF,
				MODE_PRIVATE);
		pref.edit()
				.putString(
						"justificante",
						adquirido ? Md5Encrip
								.encriptaEnMD5("propietariojustificante"
										+ Anuncios.getDeviceId(ctx)) : Md5Encrip
								.encriptaEnMD5("noadquirido")).commit();
	}
}
