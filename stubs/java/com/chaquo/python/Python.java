/*
 * Stand-in for Chaquopy's Python class. Chaquopy needs the native Python that its Gradle plugin
 * packs into an APK; this stand-in runs the same modules in one long-lived python3 process of
 * this machine (stubs/python/chaquopy_host.py), one JSON line per call.
 */
package com.chaquo.python;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Python {
    /** What Python.start is given; AndroidPlatform is the one the app uses. */
    public abstract static class Platform {
    }

    private static Python instance;

    private final Process process;
    private final Writer toPython;
    private final BufferedReader fromPython;

    private Python(String path) throws IOException {
        ProcessBuilder builder = new ProcessBuilder("python3", "-u",
                new File(path, "chaquopy_host.py").getAbsolutePath());
        builder.environment().put("PYTHONPATH", new File(path).getAbsolutePath());
        builder.redirectError(ProcessBuilder.Redirect.INHERIT);
        process = builder.start();
        toPython = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        fromPython = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
    }

    public static synchronized boolean isStarted() {
        return instance != null;
    }

    /**
     * The platform argument is ignored here, unlike Chaquopy, which uses it to set up its bundled
     * Python; this stub instead starts python3 from the directory in the chaquopy.path property.
     */
    public static synchronized void start(Platform platform) {
        if (instance != null) {
            throw new IllegalStateException("Python already started");
        }
        try {
            instance = new Python(System.getProperty("chaquopy.path", "stubs/python"));
        } catch (IOException e) {
            throw new PyException(e.toString());
        }
    }

    public static synchronized Python getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Python is not started");
        }
        return instance;
    }

    /**
     * Nothing is imported here, so a missing module fails only at its first call, unlike Chaquopy,
     * whose getModule throws PyException at once.
     */
    public PyObject getModule(String name) {
        return new PyObject(this, name, name);
    }

    synchronized String call(String module, String attr, Object[] args) {
        try {
            JSONObject request = new JSONObject()
                    .put("module", module)
                    .put("attr", attr)
                    .put("args", new JSONArray(args));
            toPython.write(request + "\n");
            toPython.flush();
            String line = fromPython.readLine();
            if (line == null) {
                throw new PyException("python3 exited");
            }
            JSONObject reply = new JSONObject(line);
            if (reply.has("error")) {
                throw new PyException(reply.getString("error"));
            }
            return reply.isNull("result") ? null : reply.get("result").toString();
        } catch (IOException | JSONException e) {
            throw new PyException(e.toString());
        }
    }
}
