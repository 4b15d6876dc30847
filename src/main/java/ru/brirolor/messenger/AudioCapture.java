/*
 * Records one voice message at a time from the microphone into a temporary cache file and reports
 * progress through Events as JSON objects carrying the message id and a state. start() opens the
 * recorder and sends started or error, level() can be polled for loudness, and finish() stops
 * recording and sends complete with Base64 audio, cancelled, or error. release() ends every
 * session by deleting the file and clearing the id, so each emit must come before it.
 */
package ru.brirolor.messenger;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.Base64;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;

final class AudioCapture {
  interface Events { void send(JSONObject value); }

  private final Context context;
  private final Events events;
  private MediaRecorder recorder;
  private File file;
  private String id;
  private long began;

  AudioCapture(Context context, Events events) {
    this.context = context;
    this.events = events;
    this.id = "";
  }

  boolean active() { return recorder != null; }
  String current() { return id; }

  /**
   * Empty error or data strings are left out of the JSON; JSON failures are swallowed so reporting
   * never throws into the recorder callbacks.
   */
  private void emit(String state, String error, String data) {
    try {
      JSONObject value = new JSONObject().put("id", id).put("state", state);
      if (!error.isEmpty()) value.put("error", error);
      if (!data.isEmpty()) value.put("data", data);
      events.send(value);
    } catch (Exception ignored) { }
  }

  void start(String voiceId) {
    // A second start while recording is ignored, keeping the first id and file.
    if (active()) return;
    id = voiceId;
    try {
      file = File.createTempFile("chat-voice-", ".m4a", context.getCacheDir());
      recorder = new MediaRecorder();
      recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
      recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
      recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
      recorder.setAudioChannels(1);
      recorder.setAudioSamplingRate(44100);
      recorder.setAudioEncodingBitRate(64000);
      // Recording stops at 120,000 ms (two minutes) or 3,145,728 bytes (3 MiB); reaching either
      // calls finish(true) through the info listener, which sends what was captured.
      recorder.setMaxDuration(120000);
      recorder.setMaxFileSize(3145728L);
      recorder.setOutputFile(file.getAbsolutePath());
      recorder.setOnInfoListener((source, what, extra) -> {
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
            || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) finish(true);
      });
      recorder.setOnErrorListener((source, what, extra) -> {
        emit("error", "Запись прервалась. Попробуйте ещё раз.", "");
        release();
      });
      recorder.prepare();
      recorder.start();
      began = SystemClock.elapsedRealtime();
      emit("started", "", "");
    } catch (Exception e) {
      emit("error", "Не удалось включить микрофон. Проверьте доступ к микрофону в настройках телефона и завершите другой звонок или запись.", "");
      release();
    }
  }

  /**
   * Reports getMaxAmplitude scaled against 12,000 and capped at 1; an amplitude of 6,000 gives 0.5
   * and 20,000 gives 1.0.
   */
  void level() {
    if (!active()) return;
    try {
      events.send(new JSONObject().put("id", id).put("state", "level")
          .put("level", Math.min(1.0, recorder.getMaxAmplitude() / 12000.0)));
    } catch (Exception ignored) { }
  }

  void finish(boolean send) {
    if (!active()) return;
    try {
      // recorder is cleared right after release so the final release() does not release it twice;
      // if stop throws, recorder is still set and release() cleans it up.
      recorder.stop();
      recorder.release();
      recorder = null;
      if (send) {
        // Recordings under 450 ms are rejected with an error, and the finally block still deletes
        // the file.
        if (SystemClock.elapsedRealtime() - began < 450) {
          emit("error", "Запись слишком короткая. Запишите хотя бы секунду.", "");
          return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        // The upper bound matches the recorder's 3 MiB limit, and an empty file falls into the
        // catch branch as a save error.
        if (data.length == 0 || data.length > 3145728) throw new IllegalStateException();
        emit("complete", "", Base64.encodeToString(data, Base64.NO_WRAP));
      } else emit("cancelled", "", "");
    } catch (Exception e) {
      // Failures while cancelling stay silent, since nothing is sent.
      if (send) emit("error", "Не удалось сохранить звук. Запишите сообщение ещё раз.", "");
    } finally { release(); }
  }

  private void release() {
    if (recorder != null) {
      try { recorder.release(); } catch (Exception ignored) { }
      recorder = null;
    }
    if (file != null) { file.delete(); file = null; }
    id = "";
  }
}
