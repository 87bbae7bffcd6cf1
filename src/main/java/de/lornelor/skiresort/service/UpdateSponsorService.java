/*
 * Fetches sponsor metadata as JSON and, when its timestamp is newer than the stored one, downloads
 * the listed files and swaps them in. readJson only buffers and decodes the body.
 * jsonServiceEndedWithSuccess records the active flag, downloads into a temporary directory,
 * checks each file's SHA1, and replaces the sponsor directory only if every file succeeded.
 * SPONSOR_TS is written only then, so a failed update is tried again next time.
 */
package de.lornelor.skiresort.service;

import android.app.Activity;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.lornelor.skiresort.SkiresortApplication;
import de.lornelor.skiresort.helpers.Constants;
import de.lornelor.skiresort.service.request.UpdateSponsorRequestDataObject;
import de.lornelor.skiresort.service.response.UpdateSponsorResponseDataObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.Date;

import org.apache.http.client.ClientProtocolException;

public class UpdateSponsorService extends GenericJsonService<UpdateSponsorRequestDataObject,UpdateSponsorResponseDataObject> implements GenericJsonServiceCallback<UpdateSponsorResponseDataObject> {

	public UpdateSponsorService(String id, UpdateSponsorRequestDataObject pRequestDataObject) {
		super(id, "http://service.example/v6/sponsor/sponsor.json", pRequestDataObject);
		callback = this;
	}
	
	@Override
	BaseResponse<UpdateSponsorResponseDataObject> readJson(InputStream is)
			throws IOException {
		InputStreamReader r = new InputStreamReader( is,  "UTF-8" );
		StringBuilder builder = new StringBuilder();
		while (true) {
			int bt = r.read(); 
			if (bt == -1)
				break;
			builder.append((char)bt);
		}
		r.close();

		// The date pattern lets Gson fill Date fields such as timestamp from the JSON strings.
		Gson gson = new GsonBuilder()
        .setDateFormat("yyyy-MM-dd HH:mm:ss")
        .create();
		UpdateSponsorResponseDataObject sponsorData = gson.fromJson(builder.toString(), UpdateSponsorResponseDataObject.class);
		
		BaseResponse<UpdateSponsorResponseDataObject> resp = new BaseResponse<>();
		resp.setData(sponsorData);
		return resp;
	}

	@Override
	public void jsonServiceEndedWithSuccess(String id,
			BaseResponse<UpdateSponsorResponseDataObject> response) {
        UpdateSponsorResponseDataObject res = response.getData();
        boolean sponsorActive = false;
        Date timestamp = null;
        // Any positive active value counts as active; the flag is saved even when no download
        // follows.
        if (res.active > 0)
        	sponsorActive = true;

        timestamp = res.timestamp;
        
        final SharedPreferences prefs = SkiresortApplication.getAppContext()
				.getSharedPreferences("skiresort_prefs", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("SPONSOR_ACTIVE_V_1_30", sponsorActive);
		editor.commit();
		String stored = prefs.getString("SPONSOR_TS", null);
        Date lastSyncTimestamp = null;
        // With no stored value a fixed early default is parsed, so a first run sees the server
        // timestamp as newer. A parse failure leaves the last value null, which also forces a
        // download.
        if (stored == null) {
			stored = "1980-12-12 12:12";
        } 
		try {
			lastSyncTimestamp = Constants.sponsorFormatter.parse(stored);
		} catch (ParseException e) {

		}
        if (timestamp != null) {
            if ((lastSyncTimestamp == null) ||
            	(timestamp.after(lastSyncTimestamp))){

				File sponsorTmpDir = new File(SkiresortApplication.getCacheDirectory()  + "/sponsor_tmp");
				File sponsorDir = new File(SkiresortApplication.getCacheDirectory()  + "/sponsor");
				if (sponsorTmpDir.exists()) {
					deleteDirectory(sponsorTmpDir);
				}
				// Files land in a fresh temporary directory first, so the current sponsor
				// directory stays intact if any download fails.
				sponsorTmpDir.mkdir();
				boolean failed = false;

				for (UpdateSponsorResponseDataObject.FileData fd:res.files) {
					try {
						File target = new File(sponsorTmpDir, fd.filename);
						// A filename that resolves outside the temporary directory, for example
						// one containing "..", aborts the whole update.
						if (!isInsideDirectory(sponsorTmpDir, target)) {
							failed = true;
							break;
						}
						URL url = new URL("http://service.example/v6/sponsor/"+fd.filename);
						HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
						urlConnection.setDoInput(true);
						urlConnection.connect();

						InputStream is = urlConnection.getInputStream();
						OutputStream fos = new FileOutputStream(target);
						byte buffer[] = new byte[1024];
						int len1 = 0;
						MessageDigest md;
						md = MessageDigest.getInstance("SHA1");

						try {
							while ((len1 = is.read(buffer)) > 0) {
								fos.write(buffer, 0, len1);
								// The digest is fed the same bytes that are written, so it hashes
								// the saved file without reading it again.
								md.update(buffer,0,len1);
							}
						} finally {
							fos.close();
							is.close();
						}


						byte[] mdbytes = md.digest();

						//convert the digest to hex format
						StringBuffer sb = new StringBuffer("");
						for (int i = 0; i < mdbytes.length; i++) {
							// Each byte becomes two lowercase hex digits with a leading zero: 0x0a
							// gives 10 + 256 = 266, hex "10a", and substring(1) keeps "0a".
							sb.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16).substring(1));
						}
						if ((sb == null) || (!sb.toString().equals(fd.hash))){
							// A hash mismatch is tolerated only for entries typed text; any other
							// mismatch aborts.
							if ((fd.type == null) || (!fd.type.equals("text"))) {
								failed = true;
								break;
							}
						}

					} catch (ClientProtocolException e) {
						failed = true;
					} catch (IOException e) {
						failed = true;
					} catch (NoSuchAlgorithmException e) {
						failed = true;
					}
				}
				if (!failed) {
					if (sponsorDir.exists()) {
						deleteDirectory(sponsorDir);
					}
					// The old directory is removed first so the rename can put the verified set in
					// its place. The stored time is the device's current time, not the server
					// timestamp.
					sponsorTmpDir.renameTo(sponsorDir);
					editor.putString("SPONSOR_TS", Constants.sponsorFormatter.format(new Date()));
					editor.commit();
				}
			} 
        } 
	}

	@Override
	public void jsonServiceEndedWithFailure(String id,
			BaseResponse<UpdateSponsorResponseDataObject> response) {
		//nothing to do here..
	}
	

	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		// The trailing separator keeps a sibling such as sponsor_tmp2 from passing the prefix
		// test.
		String base = dir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	 /**
	  * Deletes files and subdirectories depth first, then the directory itself, and returns
	  * whether that last delete succeeded.
	  */
	 public static boolean deleteDirectory(File path) {
		if( path.exists() ) {
		File[] files = path.listFiles();
		for(int i=0; i<files.length; i++) {
			if(files[i].isDirectory()) {
				deleteDirectory(files[i]);
			}
			else {
				files[i].delete();
			}
		}
		}
		return( path.delete() );
	} 


}
