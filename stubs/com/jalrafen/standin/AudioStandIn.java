// Stand-in for the audio web service (AS webServiceEndpoint, method webServiceAudioMethod) that
// DownloadService fetches chapter audio from: GetAudio?id=<store id>&t=<download token>&b=<audio
// translation>&f=<file below the audio folder>. It sends the files its test adds, by that path;
// others are not found (404).
package com.jalrafen.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AudioStandIn {
    public static final String GET_AUDIO = "https://audio.service.example/audioservice/AudioService.svc/GetAudio";

    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private final List<String> sent = new ArrayList<>();

    private AudioStandIn() {
    }

    public static AudioStandIn start() throws Exception {
        AudioStandIn s = new AudioStandIn();
        StandInServer.get().handle(GET_AUDIO, s::audio);
        return s;
    }

    /** The audio of the file at this path below the audio folder, e.g. "kjv/GEN_1.mp3". */
    public synchronized void add(String file, byte[] audio) {
        files.put(file, audio);
    }

    /** The paths of the files sent so far. */
    public synchronized List<String> sent() {
        return new ArrayList<>(sent);
    }

    private void audio(HttpExchange exchange) throws IOException {
        String file = String.valueOf(StandInServer.query(exchange).get("f"));
        byte[] audio;
        synchronized (this) {
            audio = files.get(file);
            if (audio != null) {
                sent.add(file);
            }
        }
        if (audio == null) {
            StandInServer.reply(exchange, 404, "text/plain", "No audio for " + file);
        } else {
            StandInServer.reply(exchange, 200, "audio/mpeg", audio);
        }
    }
}
