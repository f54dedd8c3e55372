package com.welrorix.facturacion.fileExplorer;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.welrorix.facturacion.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * File picker. Extras in: START_PATH (folder shown first, default "/"), CAN_SELECT_DIR (a long
 * press on a folder returns it), SELECTION_MODE (SelectionMode.MODE_OPEN picks an existing file,
 * MODE_CREATE also lets a new file name be typed) and FORMAT_FILTER (file name endings shown,
 * e.g. {".xls",".xlsx"}; all files when absent). Result: RESULT_OK with RESULT_PATH, the chosen
 * path.
 */
public class FileExplorer extends ListActivity {

	private static final String START_PATH = "START_PATH";
	private static final String CAN_SELECT_DIR = "CAN_SELECT_DIR";
	private static final String SELECTION_MODE = "SELECTION_MODE";
	private static final String FORMAT_FILTER = "FORMAT_FILTER";
	private static final String RESULT_PATH = "RESULT_PATH";
	
	private static final String ITEM_KEY = "key";
	private static final String ITEM_IMAGE = "image";
	private static final String ROOT = "/";
	
	private String startPath;
	private String currentPath = ROOT;
	private boolean canSelectDir = false;
	private int selectionMode = SelectionMode.MODE_OPEN;
	private String[] formatFilter = null;
	
	/**
	 * Full paths of the rows shown, in list order.
	 */
	private List<String> paths = new ArrayList<String>();
	
	private TextView myPath;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED, getIntent());
		setContentView(R.layout.file_explorer);
		setTitle(getString(R.string.app_fileexplorer));
		
		myPath = (TextView) findViewById(R.id.path);
		
		Intent intent = getIntent();
		startPath = intent.getStringExtra(START_PATH);
		if (startPath == null)
			startPath = ROOT;
		canSelectDir = intent.getBooleanExtra(CAN_SELECT_DIR, false);
		selectionMode = intent.getIntExtra(SELECTION_MODE, SelectionMode.MODE_OPEN);
		formatFilter = intent.getStringArrayExtra(FORMAT_FILTER);
		
		// Only the create mode shows the file name box and its button.
		findViewById(R.id.fdLinearLayoutCreate).setVisibility(
				selectionMode == SelectionMode.MODE_CREATE ? View.VISIBLE : View.GONE);
		
		findViewById(R.id.fdButtonCreate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String nombre = ((EditText) findViewById(R.id.fdEditTextFile)).getText().toString().trim();
				if (nombre.length() > 0) {
					devolver(new File(currentPath, nombre).getPath());
				}
			}
		});
		
		findViewById(R.id.fdButtonCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				File file = new File(paths.get(position));
				if (canSelectDir && file.isDirectory()) {
					devolver(file.getPath());
					return true;
				}
				return false;
			}
		});
		
		File inicio = new File(startPath);
		getDir(inicio.isDirectory() ? inicio.getPath() : ROOT);
	}
	
	/**
	 * Lists dirPath: a ".." row when it has a parent, then its folders, then the files that pass
	 * the filter, each group in name order. An unreadable folder keeps the current list.
	 */
	private void getDir(String dirPath) {
		File f = new File(dirPath);
		File[] files = f.listFiles();
		if (files == null) {
			Toast.makeText(this, getString(R.string.cant_read_folder), Toast.LENGTH_SHORT).show();
			return;
		}
		currentPath = f.getPath();
		myPath.setText(currentPath);
		
		Comparator<File> porNombre = new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return a.getName().compareToIgnoreCase(b.getName());
			}
		};
		Arrays.sort(files, porNombre);
		
		ArrayList<HashMap<String, Object>> filas = new ArrayList<HashMap<String, Object>>();
		paths = new ArrayList<String>();
		
		if (f.getParent() != null) {
			addItem(filas, "../", R.drawable.folder2, f.getParent());
		}
		for (File file : files) {
			if (file.isDirectory()) {
				addItem(filas, file.getName() + "/", R.drawable.folder2, file.getPath());
			}
		}
		for (File file : files) {
			if (!file.isDirectory() && pasaFiltro(file.getName())) {
				addItem(filas, file.getName(), R.drawable.file, file.getPath());
			}
		}
		
		SimpleAdapter adaptador = new SimpleAdapter(this, filas, R.layout.file_explorer_row,
				new String[] { ITEM_KEY, ITEM_IMAGE }, new int[] { R.id.fdrowtext, R.id.fdrowimage });
		setListAdapter(adaptador);
	}
	
	private void addItem(ArrayList<HashMap<String, Object>> filas, String nombre, int imagen, String path) {
		HashMap<String, Object> item = new HashMap<String, Object>();
		item.put(ITEM_KEY, nombre);
		item.put(ITEM_IMAGE, imagen);
		filas.add(item);
		paths.add(path);
	}
	
	private boolean pasaFiltro(String nombre) {
		if (formatFilter == null || formatFilter.length == 0)
			return true;
		String n = nombre.toLowerCase(Locale.getDefault());
		for (String ext : formatFilter) {
			if (ext != null && n.endsWith(ext.toLowerCase(Locale.getDefault())))
				return true;
		}
		return false;
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File file = new File(paths.get(position));
		if (file.isDirectory()) {
			getDir(file.getPath());
		} else {
			devolver(file.getPath());
		}
	}
	
	/**
	 * Back moves up one folder while below the start folder; from the start folder it cancels.
	 */
	@Override
	public void onBackPressed() {
		File actual = new File(currentPath);
		if (!currentPath.equals(new File(startPath).getPath()) && actual.getParent() != null) {
			getDir(actual.getParent());
		} else {
			super.onBackPressed();
		}
	}
	
	private void devolver(String path) {
		Intent data = getIntent();
		data.putExtra(RESULT_PATH, path);
		setResult(RESULT_OK, data);
		finish();
	}
}
