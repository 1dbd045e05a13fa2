/*
 * Writes a melody, or the audio a MelodyRenderer produces from it, to a storage file as encrypted
 * JSON, MIDI, MP3 or WAV, and reports progress and the outcome through an ExportListener. The MP3
 * and WAV paths pull fixed blocks of interleaved 16-bit samples from a renderer that must already
 * hold the loaded sounds and loop settings. Between blocks they check the cancelled flag, which
 * cancel sets. JSON export encrypts the rhythm's exported JSON with AES keys built from a fixed
 * password and salt. MIDI export hands the open stream to MidiWriter. On a caught exception each
 * method reports success false with a null URI and an empty path.
 */
package app.audio;

import android.content.Context;
import android.util.Log;

import app.rhythm.MelodyBase;
import app.rhythm.Rhythm;
import app.rhythm.util.InstrumentKeys;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.naman14.androidlame.AndroidLame;
import com.naman14.androidlame.LameBuilder;

import crypto.AesCrypto;

import database.DatabaseManager;

import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import app.export.ExportListener;

import storage.StorageUtils;

import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONObject;

public class AudioExporter {
	private static final String TAG = "b";
	Context context;
	/**
	 * Read between render blocks by the MP3 and WAV loops and passed back as the first
	 * onExportFinished argument. Every export resets it to false on entry, so a cancel only
	 * affects an export that is already running.
	 */
	boolean cancelled;
	public AudioExporter(Context context) {
		this.context = context;
		cancelled = false;
	}

	/**
	 * Only cancel reads this field; when it is non-null, cancel forwards the request to it.
	 */
	AudioCodec task;
	public void cancel() {
		cancelled = true;
		if(task!=null) {
			task.setCancelled(true);
		}
	}

	/**
	 * Progress goes from 0 straight to 100. The file holds the string form of the encrypted
	 * result, not the plain JSON, so reading it back needs keys rebuilt through AesCrypto from the
	 * same password and salt.
	 */
	public void exportJson(MelodyBase melody, ExportListener ui, String filename){
		try{
			cancelled = false;
			StorageUtils mediaStorage = new StorageUtils(context);


			OutputStream fos = mediaStorage.openDocumentStream(filename,
					StorageUtils.TYPE_JSON);

			ui.onProgress(0, 0);
			JSONObject json=new JSONObject();
			Object rhythm=Rhythm.exportToJson(new DatabaseManager(context),melody.getId());
			json.put("rhythm",rhythm);

			// The password and salt are the same literals on every export, so every JSON export is
			// encrypted with the same derived keys.
			String key="EXPORT_PASSWORD_PLACEHOLDER";
			AesCrypto.Keys keys= AesCrypto.generateKey(key,
					AesCrypto.encodeSalt("EXPORT_SALT_PLACEHOLDER".getBytes(StandardCharsets.UTF_8)));
			String data= json.toString();

			fos.write(AesCrypto.encrypt(data,keys).toString().getBytes());

			ui.onProgress(100, 0);
			fos.close();
			ui.onExportFinished(cancelled, true, mediaStorage.getFileUri(),
					mediaStorage.getFilePath(),
					StorageUtils.TYPE_JSON,
					0);
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().setCustomKey("AudioExportManager","Error 1");
			FirebaseCrashlytics.getInstance().recordException(e);
			Log.e(TAG,"Error exporting JSON. " + e.getMessage());
			e.printStackTrace();
			ui.onExportFinished(false, false, null,
					"",
					StorageUtils.TYPE_JSON,
					0);
		}
	}
	/**
	 * uid is passed unchanged to every progress and finish callback. credits becomes the ID3
	 * artist and filename becomes the title.
	 */
	public void exportMp3(MelodyRenderer renderer, ExportListener ui,
						  String filename, String credits, int uid) {
		try {
			cancelled = false;
			StorageUtils mediaStorage = new StorageUtils(context);

			OutputStream fos = mediaStorage.openOutputStream(filename,
					StorageUtils.TYPE_MP3);
			renderer.getTotalLength();

	
			// Loop length in shorts (loopBeats × beat). It stays 0 until the renderer's loop
			// settings are set, and then the loop below encodes nothing.
			int maxCount = renderer.getLoopSamples();
			short output[];
			// renderAudio writes into the mix buffer at the same indices as the output, so both
			// use 32768 and no block is ever longer than that.
			output = new short[32768]; // 2 byte values...
			renderer.allocateMixBuffer(32768);

			Date date = new Date();
			Calendar cal = new GregorianCalendar();
			cal.setTime(date);

			// The encoder expects 48 kHz stereo input, which matches the interleaved left/right
			// shorts from renderAudio, and writes a 96 kbps file at the same rate.
			LameBuilder builder=new LameBuilder().setInSampleRate(48000).
					setOutBitrate(96).
					setMode(LameBuilder.Mode.STEREO).
					setOutSampleRate(48000);


			AndroidLame encoder = builder.build();
			byte[] mp3Buffer = new byte[39968];
			
			int outputMp3buf = 0;


			ui.onProgress(1, uid);

			int cur_pos = 0;
			while (cur_pos < maxCount && cancelled == false) {
				int blockSize = Math.min(maxCount - cur_pos, output.length);

				renderer.renderAudio(output, cur_pos, blockSize);

				// The count is given per channel, so a full block of 32768 shorts goes in as 16384
				// stereo frames. The encoder may return 0 bytes while it is still buffering input.
				outputMp3buf = encoder.encodeBufferInterLeaved(output, (blockSize / 2),
						mp3Buffer);

				if (outputMp3buf > 0) {
					// Write out the mp3 data
					fos.write(mp3Buffer, 0, outputMp3buf);
				}
				cur_pos += blockSize;
				// The product is computed as a long so that cur_pos × 100 cannot overflow an int.
				// For example, with maxCount 1,000,000, the first 32768-short block gives 3276800
				// / 1000000 = 3. Results that round down to 0 are not reported.
				long progress = cur_pos * 100L;
				if (progress / maxCount > 0) {
					ui.onProgress(
							(int) (progress / maxCount), uid);
				}
			}
			// flush writes out the frames the encoder still holds. It also runs after a cancel, so
			// a cancelled export still yields a shorter file that gets tagged and reported.
			outputMp3buf = encoder.flush(mp3Buffer);
			if (outputMp3buf > 0) {
				fos.write(mp3Buffer, 0, outputMp3buf);
			}
			fos.close();
			encoder.close();


			// mp3agic reads from cacheCopy, so save can write the tagged result back to the
			// original path, which is no longer the file being read. The original is deleted
			// before save recreates it.
			File mp3 = new File(mediaStorage.getFilePath());
			File cacheCopy = File.createTempFile("prefix",
					"mp3", context.getCacheDir());

			StorageUtils.copyFile(mp3,cacheCopy);

			// if successful delete the start file
			mp3.delete();

			Mp3File mp3File = new Mp3File(cacheCopy.getPath());
			if (mp3File.hasId3v1Tag()) {
				mp3File.removeId3v1Tag();
			}
			if (mp3File.hasId3v2Tag()) {
				mp3File.removeId3v2Tag();
			}

			if (mp3File.hasCustomTag()) {
				mp3File.removeCustomTag();
			}
			// Any ID3v1, ID3v2 and custom tags have been stripped, so only the fields set below
			// end up in the saved file.
			ID3v2 tagv2;
			// This runs after removeId3v2Tag, so the fresh ID3v24Tag branch is the usual path.
			if (mp3File.hasId3v2Tag()) {
				tagv2=mp3File.getId3v2Tag();
			} else {
				tagv2 = new ID3v24Tag();
				mp3File.setId3v2Tag(tagv2);
			}
			tagv2.setPadding(true);
			tagv2.setFooter(true);
			tagv2.setTrack("1");
			tagv2.setArtist(credits);
			tagv2.setTitle(filename);
			// The year comes from the Calendar set to the current date at the start of this
			// export.
			tagv2.setYear("" + cal.get(Calendar.YEAR));
			tagv2.setComment("Software: Music Creator App");
			String url = "https://play.google.com/store/apps/details?id=com.example.musiccreator&hl=es&gl=US";
			tagv2.setUrl(url);

			mp3File.save(mediaStorage.getFilePath());
			ui.onExportFinished(cancelled, true, mediaStorage.getFileUri(),
					mediaStorage.getFilePath(),
					StorageUtils.TYPE_MP3,
					uid);

		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().setCustomKey("AudioExportManager","Error 2");
			FirebaseCrashlytics.getInstance().recordException(e);
			Log.e(TAG, "Error exporting mp3. " + e.getMessage());
			e.printStackTrace();
			ui.onExportFinished(false, false, null,
					"",
					StorageUtils.TYPE_MP3,
					uid);
		}

	}

	/**
	 * MidiWriter writes the whole file and sends its own progress callbacks. This method only
	 * opens the stream and reports the outcome.
	 */
	public void exportMidi(MelodyBase melody, ExportListener ui,
					  String filename, String credits, int uid) {
		try {
			cancelled = false;
			StorageUtils mediaStorage = new StorageUtils(context);
			OutputStream fos = mediaStorage.openOutputStream(filename,
					StorageUtils.TYPE_MIDI);

			MidiWriter midiWriter = new MidiWriter(melody);
			midiWriter.writeTo(fos,ui,uid);
			ui.onExportFinished(cancelled, true, mediaStorage.getFileUri(),
					mediaStorage.getFilePath(),
					StorageUtils.TYPE_MIDI,
					uid);


		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().setCustomKey("AudioExportManager","Error 2");
			FirebaseCrashlytics.getInstance().recordException(e);
			Log.e(TAG, "Error exporting mp3. " + e.getMessage());
			e.printStackTrace();
			ui.onExportFinished(false, false, null,
					"",
					StorageUtils.TYPE_MP3,
					uid);
		}

	}

	public void exportWav(MelodyRenderer renderer, ExportListener ui,
						  String filename, String credits, int uid) {
		try {
			cancelled = false;
			StorageUtils mediaStorage = new StorageUtils(context);
			OutputStream fos = mediaStorage.openOutputStream(filename,
					StorageUtils.TYPE_WAV);

			// totalSamples is twice the loop length in shorts. The header is built from it for 2
			// channels at 48000 Hz before any audio is rendered.
			int totalSamples = renderer.getTotalLength();

			Log.d(TAG,"saving wav bytesInMelody="+totalSamples);
			// wave header
			byte[] header = AudioUtil.buildWavHeader(totalSamples,2,48000);

			fos.write(header);

			int maxCount = renderer.getLoopSamples();

			short output[];
			byte[] bytes;
			int cnt=32768;
			output = new short[cnt];
			bytes = new byte[cnt*2];

			renderer.allocateMixBuffer(cnt);

			int cur_pos = 0;

			ui.onProgress(1,uid);
			while (cur_pos < maxCount&&cancelled==false) {
				int blockSize = Math.min(maxCount - cur_pos, output.length);
				renderer.renderAudio(output, cur_pos, blockSize);
				// The whole output array is converted every time, but only blockSize × 2 bytes are
				// written, so a shorter last block leaves out the stale tail.
				ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(output);
				fos.write(bytes, 0, blockSize * 2);
				cur_pos += blockSize;
				Log.d(TAG,"Write . "+cur_pos+"shorts");
				long progress = cur_pos * 100L;
				if (progress / maxCount > 0) {
					ui.onProgress(
							(int) (progress / maxCount), uid);
				}
			}

			// The signature text is appended after the PCM data. The header was built from the
			// sample count alone and does not include it.
			String signature = "CreatedBy: " + credits + " Software: " + InstrumentKeys.appName;
			byte[] signatureBytes = signature.getBytes();
			fos.write(signatureBytes);
			fos.close();
			Log.d(TAG,"Finish exporting wav. ");
			ui.onExportFinished(cancelled, true, mediaStorage.getFileUri(),
					mediaStorage.getFilePath(),
					StorageUtils.TYPE_WAV,
					uid);



		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().setCustomKey("AudioExportManager","Error 1");
			FirebaseCrashlytics.getInstance().recordException(e);
			Log.e(TAG, "Error exporting wav. " + e.getMessage());
			e.printStackTrace();
			ui.onExportFinished(false, false, null,
					"",
					StorageUtils.TYPE_WAV,
					uid);
		}

	}
}
