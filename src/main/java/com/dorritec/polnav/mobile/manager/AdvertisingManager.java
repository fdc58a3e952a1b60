/*
 * Keeps a local store of downloadable ads and picks one to display. refresh drives the cycle in
 * order: it unzips finished downloads, removes expired and orphaned files, restarts downloads,
 * picks an ad, and then asks the server for new ads if a network is up. A server answer goes
 * through parseResponse and saveAds, which upsert database rows and start more downloads.
 * Background threads watch each download and mark the entry when it completes. The database rows,
 * the message directory and the activeDownloads set are the state that these steps share.
 */
package com.dorritec.polnav.mobile.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.comm.ZipExtractor;
import com.dorritec.polnav.mobile.dao.DbAdvertisingDao;
import com.dorritec.polnav.mobile.dao.HistoryEntry;
import com.dorritec.polnav.mobile.jni.Polnav6;
import com.dorritec.polnav.mobile.purchase.PurchaseItem;
import com.dorritec.polnav.mobile.util.AppLogger;

import de.greenrobot.dao.query.WhereCondition;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdvertisingManager extends MsgManager{

	private static AdvertisingManager instance;
	/**
	 * Each ad is stored here twice: the downloaded zip as "<name>.zip" and the unpacked folder
	 * "<name>", where name is the last URL segment without its extension.
	 */
	private final String messageDir = MobileApplication.DATA_DIR + "Message/";
	/**
	 * Directory names under messageDir, refilled by listLocalDirs callers; null when the directory
	 * cannot be listed.
	 */
	private List<String> localNames = null;
	private boolean selected = false;
	private boolean shown = false;
	private String selectedUrl = "";
	/**
	 * Entry whose priority counter recordImpression and resetCurrent change; selectAdvertising
	 * sets it to the random pick or to a purchased entry.
	 */
	private HistoryEntry currentEntry = null;
	/**
	 * Local zip paths with a download in progress; synchronized because the watcher threads remove
	 * paths while startDownloads adds them.
	 */
	private final Set<String> activeDownloads = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * Fourteen-digit year-to-second pattern used both for the server's start/end values and for
	 * the request parameters.
	 */
	private final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
	private final String requestBase = ServerApiManager.getInstance().getRequestUrl(4);
	private final DbAdvertisingDao dao = DatabaseManager.getInstance().getDbAdvertisingDao();
	
	private AdvertisingManager() {
		super();
	}
	

	/**
	 * Names of plain files whose name contains ".zip"; null, not empty, when the directory is
	 * missing or unreadable.
	 */
	private List<String> listZipFiles() {
		List<String> list = new ArrayList<String>();
		File parent = new File(messageDir);
		File[] files = parent.listFiles();
		if(files == null) {
			return null;
		}
		
		for(File f : files) {
			if(!f.isDirectory()) {
				String name = f.getName();
				if(name.contains(".zip")) {
					list.add(name);
				}
			}
		}
		return list;
	}
	
	/**
	 * Lazily built singleton; building it reads the request URL and DAO from the other managers
	 * through the field initializers.
	 */
	public static AdvertisingManager getInstance() {
		if (instance == null) {
			instance = new AdvertisingManager();
		}
		return instance;
	}
	
	//Purchased products do not show advertisements!
	private boolean isProductPurchased(HistoryEntry advPurchaseTag) {
		if(advPurchaseTag == null) {
			return false;
		}
		
		String productId = advPurchaseTag.getTag();
		if(productId == null || productId.isEmpty()) {
			return false;
		}
		
		PurchaseItem item = PurchaseInfoManager.getInstance().getPurchaseInfo().findItem(productId);
		
		boolean purchased = false;
		// Any non-zero availability counts as owned; a product id with no purchase item counts as
		// not purchased.
		if(item != null && item.getPurchase().getAvailability().intValue() != 0) {
			purchased = true;
		}
		
		// The trial product also counts as purchased once the forever product is bought
		if ("taiwan_rm_motor_trial".equals(productId)) {
			PurchaseItem foreverItem = PurchaseInfoManager.getInstance().getPurchaseInfo().findItem("taiwan_rm_motor_forever");
			if (foreverItem != null && foreverItem.getPurchase().getAvailability().intValue() != 0) {
				purchased = true;
			}
		} 
		return purchased;
	}
	
	/**
	 * Each ad object needs end, url, start, lang, type, content, productId and maxcount; a missing
	 * key or a bad date skips only that ad. startDownloads runs afterwards even when adList is
	 * null, which is how the failure callback still resumes downloads.
	 */
	private void saveAds(JSONArray adList) {
		if (adList != null) {
			Date mCurrentDate = new Date();
			for (int i = 0 ; i < adList.length() ; i++) {
				JSONObject jsAdv;
				try {
					jsAdv = adList.getJSONObject(i);
					try {
						// For example, an end value earlier than now drops the ad before any row
						// is read or written.
						Date endDate = sdf.parse(jsAdv.get("end").toString());
						if (endDate.before(mCurrentDate)) {
							// This advertisement has expired, ignore it
                            AppLogger.debug2("Advertising", "*** mEndDate.before(mCurrentDate), continue... ***");
							continue;
						}
						else {
							// Rows are matched by URL so a re-sent ad keeps its rank and count; a
							// new row starts at rank 100 and count 1.
							HistoryEntry adver = dao.queryBuilder().where(DbAdvertisingDao.Properties.url.eq(jsAdv.get("url"))).limit(1).unique();
							if (adver == null) {
								adver = new HistoryEntry();
								adver.setRank(100);
								adver.setCount(1);
							}
							Date startDate = sdf.parse(jsAdv.get("start").toString());
							String lang = jsAdv.get("lang").toString();
							int type = Integer.parseInt(jsAdv.get("type").toString());
							String url = jsAdv.get("url").toString();
							String content = jsAdv.get("content").toString();
							String productId = jsAdv.get("productId").toString();
							int max = Integer.parseInt(jsAdv.get("maxcount").toString());
							
							adver.setStartDate(startDate);
							adver.setEndDate(endDate);
							adver.setModifiedDate(mCurrentDate);
							adver.setAddress(lang);
							// Each save zeroes the counter; recordImpression raises it by one and
							// resetPriority sets it to the flags value.
							adver.setPriority(0);
							adver.setLevel(type);
							adver.setTitle(url);
							// The server's maxcount is kept in the flags field.
							adver.setFlags(max);
							adver.setNote(content);
							adver.setEnabled(true);
							adver.setTag(productId);
							
							dao.insertOrReplace(adver);
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		startDownloads();
	}

	/**
	 * Works in three steps: it deletes files and rows of ads past their end time, then every plain
	 * file in the directory, then any folder whose name matches no remaining row.
	 */
	private void cleanLocalFiles() {
		List<HistoryEntry> expired = getExpiredEntries();
		String url, path, name;
		if(expired != null && !expired.isEmpty()) {
			for(HistoryEntry history: expired) {
				try {
					url = history.getTitle();
					name = url.substring(url.lastIndexOf("/") + 1,
							url.lastIndexOf("."));
					path = messageDir + name;
					FileManager.getInstance().deleteFile(path);
					dao.delete(history);
				} catch(Exception e) {
					//Wrong data in db, delete it
					dao.delete(history);
					AppLogger.trace2("InitialLog", "Exception happens in Delete Adv["
					+history.getTag()+"], URL["+history.getTitle()+"], wrong data delete it in DB!");
				}
			}
		}
		
		//Delete plain files left in the message directory
		deleteLocalFiles();
		
		//Delete orphan dirs
		localNames = listLocalDirs();
		// If the directory cannot be listed, the orphan pass is skipped.
		if(localNames == null) {
			return;
		}
		List<HistoryEntry> all = getAllEntries();
		
		List<String> dbNames = null;
		if(all != null) {
			dbNames = new ArrayList<String>();
			for(HistoryEntry history: all) {
				try {
					url = history.getTitle();
					name = url.substring(url.lastIndexOf("/") + 1,
							url.lastIndexOf("."));
					dbNames.add(name);
				} catch(Exception e) {
					//Wrong data in db, delete it
					dao.delete(history);
				}
			}
		}
		
		// A folder survives only if some row's name matches it; if dbNames is null, every folder
		// is deleted.
		for(String dir : localNames) {
			path = messageDir + dir;
			if(dbNames != null && dbNames.contains(dir)) {
				continue;
			}
			
			FileManager.getInstance().deleteFile(path);
		}
	}
	
	/**
	 * Relies on localNames having been filled by hasLocalFiles just before. It returns true only
	 * when an unpacked, unpurchased active ad exists, and it sets selectedUrl to that ad's
	 * Index.html.
	 */
	private boolean selectAdvertising() {
		List<HistoryEntry> list = getActiveEntries();
		String url, name;
		List<HistoryEntry> selections = new ArrayList<HistoryEntry>();
		for(HistoryEntry h : list) {
			url = h.getTitle();
			name = url.substring(url.lastIndexOf("/") + 1,
					url.lastIndexOf("."));
            AppLogger.debug2("Advertising", "4.4 selectAdvertising::name ="+name);
			// An ad tied to a product the user owns is never shown; it still becomes currentEntry
			// and has its counter reset.
			if(isProductPurchased(h)) {
				currentEntry = h;
				resetPriority(h);
				continue;
			}
			if(localNames.contains(name)) {
                AppLogger.debug2("Advertising", "4.5 selectAdvertising::name ="+name);
				selections.add(h);
			}

		}
		
		int count = selections.size();
		if(count == 0) {
			return false;
		}
		// With three candidates, nextInt(3) yields 0, 1 or 2, so each candidate is equally likely.
		Random ran = new Random(System.currentTimeMillis());
		HistoryEntry selectedEntry = selections.get(ran.nextInt(count));
		url = selectedEntry.getTitle();
		name = url.substring(url.lastIndexOf("/") + 1,
				url.lastIndexOf("."));
		selectedUrl = "file://" + messageDir + name + "/Index.html";
		currentEntry = selectedEntry;
		return true;
	}
	
	private void requestAdvertisements() {
		// The newest row by timestamp supplies the modified date sent as CreatedAfter.
		HistoryEntry last = dao.queryBuilder().orderDesc(DbAdvertisingDao.Properties.timestamp).limit(1).unique();
		Date lastTime = null;
		if(last != null) {
			lastTime = last.getModifiedDate();
		} else {
			try {
				// With an empty table, a fixed start moment in the same pattern is used instead.
				lastTime = sdf.parse("20140101000000");
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		String url = buildRequestUrl(lastTime);
		get(url);
	}

	
	/**
	 * Extracts each pending entry's zip that is present in messageDir. An extraction failure
	 * deletes that row and rethrows, which ends the loop; refresh then catches the error.
	 */
	private void unzipDownloaded() throws Exception {
		List<HistoryEntry> pendings = getPendingEntries();
		if(pendings == null) {
			return;
		}
		List<String> names = listZipFiles();
		if(names == null) {
			return;
		}
		
		for(HistoryEntry history : pendings) {
			String url = history.getTitle();
			String zip = url.substring(url.lastIndexOf("/") + 1);//abcd.zip
			String localPath = messageDir + zip;
			if(!names.contains(zip)) {
				continue;
			}

			//Delete old before unzip
			String unzipDirPath = localPath.substring(0, localPath.lastIndexOf("."));
			File unzipDir = new File(unzipDirPath);
			if(unzipDir.exists() && unzipDir.isDirectory()) {
				FileManager.getInstance().deleteFile(unzipDirPath);
			}
			ZipExtractor unzip = new ZipExtractor(localPath, messageDir);
			try {
				unzip.extractAll();
			} catch(Exception e) {
				dao.delete(history);
				throw e;
			}

			// After extraction the entry's enabled flag is cleared and saved.
			history.setEnabled(false);
			dao.insertOrReplace(history);
		}
	}
	/**
	 * Recreates messageDir when it is missing or exists as a plain file.
	 */
	private void ensureDirectory() {
		File dir = new File(messageDir);
		if(!dir.exists()
				|| !dir.isDirectory()) {
			FileManager.getInstance().deleteFile(messageDir);
			dir.mkdirs();
		}
	}

	
	private void prepareAdvertising() {
		// The assignment stores hasLocalFiles' result in selected; selection runs only when at
		// least one folder exists.
		if(!(selected = hasLocalFiles())) {
			selected = false;
		} else {
			selected = selectAdvertising();
		}
	}
	
	private boolean hasLocalFiles() {
	    localNames = listLocalDirs();
		return localNames != null && !localNames.isEmpty();
	}
	
	/**
	 * True only when the system reports an active network that is connected; a null context or
	 * service gives false.
	 */
	private boolean isNetworkAvailable(Context context) {
		if(context == null) {
			return false;
		}
		
		ConnectivityManager connMgr = (ConnectivityManager)
				 context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(connMgr == null) {
			return false;
		}
		
		NetworkInfo info = connMgr.getActiveNetworkInfo();
		if(info != null
				&& info.isConnected()) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Removes every non-directory entry, including zips and ".block" files, leaving only unpacked
	 * folders.
	 */
	private void deleteLocalFiles() {
		File parent = new File(messageDir);
		File[] files = parent.listFiles();
		if(files == null) {
			return;
		}
		
		for(File f : files) {
			if(f.isDirectory()) {
				continue;
			}

			f.delete();
		}
    }
	
	/**
	 * Sets the counter back to the entry's flags value.
	 */
	private void resetPriority(HistoryEntry entry) {
		if(entry == null) {
			return;
		}

		entry.setPriority(entry.getFlags());
		dao.insertOrReplace(entry);
    }
	
	/**
	 * Starts one native download per listed entry into messageDir and returns false only when
	 * there is nothing to fetch.
	 */
	private boolean startDownloads() {
		List<HistoryEntry> downloads = getDownloadList();
		if(downloads == null
				|| downloads.isEmpty()) {
			return false;
		}

		ensureDirectory();

		for (final HistoryEntry entry : downloads) {
			final String url = entry.getTitle();
			String name = url.substring(url.lastIndexOf("/") + 1);
			final String localPath = messageDir + name;
			// add returns false when the path is already downloading, so the same file is never
			// fetched twice at once.
			if(!activeDownloads.add(localPath)) {
				continue;
			}
			// A previous partial file and its ".block" companion are cleared so the download
			// starts fresh.
			FileManager.getInstance().deleteFile(localPath);
			FileManager.getInstance().deleteFile(localPath + ".block");
			
			final Polnav6.CDownload download = new Polnav6.CDownload(url, localPath, "");
			download.start();
			
			// Watcher thread that polls the download state until it finishes or gives up, then
			// frees the path in activeDownloads.
			new Thread(new Runnable() {

				@Override
				public void run() {
					boolean done = false;
					int failedCount = 0;
					do {
						// state 1: download failed, state 2: download finished
						if(download.getDownloadState() == 1) {
						    // failedCount is checked before it is raised, so restarts happen for
						    // counts 0 through 9; the eleventh failed reading deletes the partial
						    // files and stops.
						    if(failedCount < 10) {
                                download.start();
                            } else {
                                // Delete unfinished files
                                FileManager.getInstance().deleteFile(localPath);
                                FileManager.getInstance().deleteFile(localPath + ".block");
                                done = true;
                            }
							failedCount++;
						} else if(download.getDownloadState() == 2) {
                            // The entry is marked enabled only when the byte count equals the file
                            // size and is non-zero; a finished but short or empty file just ends
                            // the watch.
                            if((download.getDownloadSize() == download.getFileSize()) && (download.getDownloadSize() > 0)) {
                                if (entry.getEnabled() == null || !entry.getEnabled()) {
                                    entry.setEnabled(true);
                                    dao.insertOrReplace(entry);
                                }
                            }
							done = true;
						}
						
						// Removing the path lets a later startDownloads fetch it again.
						if(done) {
							activeDownloads.remove(localPath);
							break;
						}
						
						try {
							// Any state other than 1 or 2 is polled again every 100 ms, with no
							// limit.
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}while(true);
				}
			}).start();
		}
		return true;
	}
	
	/**
	 * Active entries whose unpacked folder is absent, plus pending entries. Rows with unparsable
	 * URLs are deleted on the way.
	 */
	private List<HistoryEntry> getDownloadList() {
		List<HistoryEntry> entries = getActiveEntries();
		List<HistoryEntry> downloads = new ArrayList<HistoryEntry>();
		localNames = listLocalDirs();
		List<HistoryEntry> waitngList = getPendingEntries();
		
		String url, name;
		for(HistoryEntry historyEntry : entries) {
			url = historyEntry.getTitle();
			try {
				name = url.substring(url.lastIndexOf("/") + 1,
						url.lastIndexOf("."));
				// localNames may be null when the directory is missing, in which case every active
				// entry is downloaded.
				if (localNames != null&& localNames.contains(name)) {
					continue;
				}
				downloads.add(historyEntry);
			} catch(Exception e) {
				//Wrong url
				dao.delete(historyEntry);
				AppLogger.debug2("Advertising", "Catch exception in getAdvDownloadList(), remove adv["
						+historyEntry.getTag()+"],url["+historyEntry.getTitle()+"] in DB.");
				continue;
			}
		}
		
		//Ads still flagged for update
		for(HistoryEntry historyEntry : waitngList) {
			// Pending entries already listed as active are not added twice.
			if(!downloads.contains(historyEntry)) {
				downloads.add(historyEntry);
			}
		}
		
		return downloads;
	}
	
	
	private List<HistoryEntry> getExpiredEntries() {
		// Rows whose end time is before now.
		return dao.queryBuilder().where(DbAdvertisingDao.Properties.endTime.lt(new Date())).list();
    }
	
	private List<HistoryEntry> getAllEntries() {
		return dao.queryBuilder().list();
    }
	
	private List<HistoryEntry> getActiveEntries() {
		Date current = new Date();
		// Beyond the date window of start at or before now and end at or after now, a raw SQL
		// clause compares two stored count columns.
		return dao.queryBuilder().where(new WhereCondition.StringCondition("ZSHOWCOUNT < ZMAXDISPLAYCOUNT "),
				DbAdvertisingDao.Properties.startTime.le(current),
				DbAdvertisingDao.Properties.endTime.ge(current)).list();
    }
	
	/**
	 * Gives requestBase +
	 * "?DayIn=<now>&CreatedAfter=<start>&Lang=<locale>&Region=…&AppPkgName=…&Platform=android",
	 * with the default locale in its toString form, for example "en_US".
	 */
	private String buildRequestUrl(Date start) {
		String now = sdf.format(new Date());
		String format = sdf.format(start);
		String lang = Locale.getDefault().toString();
		final String params = "&Lang=" + lang
				+ "&Region=" + MobileApplication.getInstance().getRegion()
				+ "&AppPkgName=com.dorritec.polnav.mobile"
				+ "&Platform=android";

		return requestBase + "?DayIn=" + now
				+ "&CreatedAfter=" + format
				+ params;
	}
	
	private List<HistoryEntry> getPendingEntries() {
		// Rows whose update property is true.
		return dao.queryBuilder().where(DbAdvertisingDao.Properties.update.eq(true)).list();
    }
	
	/**
	 * Folder names only; null when the directory cannot be listed.
	 */
	private List<String> listLocalDirs() {
		List<String> results = new ArrayList<String>();
		File parent = new File(messageDir);
		File[] files = parent.listFiles();
		if(files == null) {
			return null;
		}

		for(File dir : files) {
			if(dir.isDirectory()) {
				results.add(dir.getName());
			}
		}
		return results;
	}
	
	public String getSelectedUrl() {
		return selectedUrl;
	}
	
	public HistoryEntry getCurrentEntry() {
		return currentEntry;
	}
	
	public boolean isShown() {
		return shown;
	}
	
	public boolean hasSelection() {
		return selected;
	}

	/**
	 * Each step depends on the one before: unzipping first turns finished zips into folders before
	 * cleanup deletes plain files, and selection sees the result. An exception in unzipping or
	 * cleanup turns the toggle state off instead of propagating.
	 */
	public void refresh(Context context) {
		try {
			unzipDownloaded();
		} catch(Exception e) {
			ToggleState.getInstance().setEnabled(false);
		}
		
		try {
			cleanLocalFiles();
		} catch (Exception e) {
			ToggleState.getInstance().setEnabled(false);
		}
		
		if(getDownloadList() != null) {
			startDownloads();
		}
		
		// Selection uses only what is already unpacked; ads fetched by the request below become
		// usable in a later refresh.
		prepareAdvertising();
		
		if(isNetworkAvailable(context)) {
			requestAdvertisements();
		}
	}
	

	@Override
	protected void onRequestStart() {
		
	}

	@Override
	protected void onRequestSuccess(int statusCode, Header[] headers,
			byte[] responseBody) {
		parseResponse(responseBody);
		
	}

	@Override
	protected void onRequestFailure(int statusCode, Header[] headers,
			byte[] responseBody, Throwable error) {
		// On failure no ads are saved, but pending downloads are still started.
		saveAds(null);
		
	}

	@Override
	protected void parseResponse(byte[] responseBody) {
		String response;
		try {
			response = new String(responseBody, "UTF-8");
			try {
				JSONObject jsonResponse = new JSONObject(response);
				// An empty array saves nothing, and a missing "ads" key ends in the JSONException
				// catch.
				if(jsonResponse.getJSONArray("ads").length() > 0) {
					AppLogger.debug2("Advertising", "Get Advertisments");
					saveAds(jsonResponse.getJSONArray("ads"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
	}
	
	public void recordImpression() {
		shown = true;
		// count the impression on the current entry
        if (currentEntry != null) {
            // Raises the counter by one for the current entry; the shown flag is set even when no
            // entry is current.
            currentEntry.setPriority(currentEntry.getPriority() + 1);
            dao.insertOrReplace(currentEntry);
        }
	}


    /**
     * Sets the current entry's counter back to its flags value; a null entry is ignored.
     */
    public void resetCurrent() {
        resetPriority(currentEntry);
    }

}
