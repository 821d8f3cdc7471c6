/*
 * Chooses the Unity graphics-API launch argument, either "-force-vulkan" or "-force-gles", by
 * checking whether this device's GPU renderer string appears in one of two JSON allow lists. A
 * match in the P list always selects Vulkan. A match in the R list selects Vulkan unless a mark
 * file and a one-byte state file in the app's files directory indicate that it should fall back to
 * GLES. Init must run first because every path and the asset lookup depend on the stored activity.
 * Static state is shared across calls: the last renderer string seen and the last argument
 * appended, which CommandIsVulkan reports.
 */
package com.vk.set;

import android.opengl.GLES10;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VkSet {

    /**
     * Holds a single byte; only the first byte is ever read.
     */
    private static final String unity_state_file = "unity_state.txt";
    /**
     * Only the presence of this file matters; its content is never written or read.
     */
    private static final String vulkanMarkFile = "vulkanMark.txt";
    private static final String gpu_P_FileName = "gpus_p.json"; // 必定开vulkan，不管缓存
    /**
     * GPUs listed here get Vulkan only while the mark/state judgement in JudgeMarkFile allows it.
     */
    private static final String gpu_R_FileName = "gpus_r.json";
    /**
     * Relative folder used both under the files directory and as an asset path prefix.
     */
    private static final String innerPath = "vulkan_set/";
    private static final String force_gles = "-force-gles";
    private static final String force_vulkan = "-force-vulkan";
    private static final String logTag = "VKQUALITY";
    /**
     * Renderer string from the latest CheckVulkanDevice call that got past JSON parsing; null
     * until then.
     */
    private static String _gpustr;
    /**
     * State value that JudgeMarkFile compares against and writes back when the stored byte
     * differs.
     */
    private static final byte unity_state = 0;
    private static UnityPlayerActivity unityPlayerActivity;
    private static String _fileDirAbsolutePath;
    /**
     * Last argument passed to AppendCommandLineArgument; empty until the first call.
     */
    private static String current_command = "";
    private static final int apiLevelLimit = 26;

    /**
     * Must be called before any other method, otherwise paths are built from a null directory and
     * asset reads fail on a null activity.
     */
    public static void Init(UnityPlayerActivity activity) {
        unityPlayerActivity = activity;
        _fileDirAbsolutePath = activity.getFilesDir().getAbsolutePath();
    }


    /**
     * 判断是否需要回退到 gles：mark 文件存在且 unity_state 为 0（或状态文件缺失/为空）时返回 true；
     * mark 文件不存在时创建它并返回 false。
     */
    public static boolean JudgeMarkFile() {
        // Worked case: if the mark file exists and the state byte is 1, the byte is rewritten to 0
        // and false is returned (keep Vulkan). The next call reads 0 and returns true (fall back
        // to GLES).
        String markFileAbsolutePath = _fileDirAbsolutePath + "/" + vulkanMarkFile;
        File markFile = new File(markFileAbsolutePath);
        boolean result = false;
        try {
            // 若存在本文件
            if (markFile.exists()) {
                Log.w(logTag, "存在mark文件" + markFileAbsolutePath);
                String statePath = _fileDirAbsolutePath + "/" + unity_state_file;
                File stateFile = new File(statePath);
                if (stateFile.exists()) {
                    FileInputStream in = new FileInputStream(stateFile);
                    // available() is taken as the file length and read in one call; only buffer[0]
                    // is used afterwards.
                    int len = in.available();
                    byte[] buffer = new byte[len];
                    in.read(buffer);
                    in.close();
                    if (len > 0) {
                        byte stateValue = buffer[0];
                        Log.w(logTag, "unity_state：" + stateValue);
                        if (stateValue == unity_state) {
                            result = true;
                        } else {
                            // Opening with append=false truncates the file, so it ends up holding
                            // exactly the single byte 0.
                            FileOutputStream outputStream = new FileOutputStream(stateFile, false);
                            outputStream.write(unity_state);
                            outputStream.close();
                            result = false;
                            Log.w(logTag, "写入unity_state 文件：" + unity_state);
                        }
                    } else {
                        // An empty state file counts the same as a stored 0.
                        result = true;
                    }
                } else {
                    result = true;
                }
            } else {
                // First run without a mark file: the file is created and Vulkan is kept; the
                // boolean returned by createNewFile is not checked.
                markFile.createNewFile();
                Log.w(logTag, "创建mark文件" + markFileAbsolutePath);
                result = false;
            }
        } catch (Exception ex) {
            Log.i(logTag, ex.getMessage());
            // Any I/O error leaves the caller on the Vulkan branch.
            result = false;
        }

        return result;
    }

    /**
     * 创建 mark 文件
     */
    public static boolean CreateMarkFile() {
        String markFile = _fileDirAbsolutePath + "/" + vulkanMarkFile;
        File f = new File(markFile);
        boolean isCreate = false;
        try {
            // createNewFile returns false when the file already exists, so false means either
            // "already there" or an I/O failure.
            isCreate = f.createNewFile();
            Log.i(logTag, "mark文件" + markFile + "创建状态" + isCreate);
        } catch (IOException ex) {
            Log.i(logTag, ex.getMessage());
            isCreate = false;
        }
        return isCreate;
    }

    /**
     * 写入状态文件
     */
    public static void WriteUnityState(byte value) {
        String path = _fileDirAbsolutePath + "/" + unity_state_file;
        File file = new File(path);
        try {
            if (!file.exists()) {
                file.createNewFile();
                Log.w(logTag, "创建unity_state 文件" + path);
            }

            // Truncating write; write(int) stores only the low 8 bits of value.
            FileOutputStream stream = new FileOutputStream(file, false);
            stream.write(value);
            stream.close();
            Log.w(logTag, "写入unity_state 文件：" + value);
        } catch (Exception ex) {
            Log.i(logTag, ex.getMessage());
        }
    }

    public static byte ReadUnityState() {
        String path = _fileDirAbsolutePath + "/" + unity_state_file;
        File file = new File(path);
        // -1 is returned when the file is missing or unreadable, or when it is empty, because
        // buffer[0] on an empty array throws and is caught. A stored byte 0xFF reads back as the
        // same -1.
        byte stateValue = -1;
        try {
            FileInputStream in = new FileInputStream(file);
            int len = in.available();
            byte[] buffer = new byte[len];
            in.read(buffer);
            in.close();
            stateValue = buffer[0];
            Log.w(logTag, "ReadUnityState unity_state：" + stateValue + "Path: " + path);
        } catch (Exception ex) {
            Log.i(logTag, ex.getMessage());
        }

        return stateValue;
    }


    /**
     * mark 文件是否存在
     */
    public static boolean MarkFileIsExists() {
        String markFileAbsolutePath = _fileDirAbsolutePath + "/" + vulkanMarkFile;
        File markFile = new File(markFileAbsolutePath);
        boolean isExists = markFile.exists();
        Log.i(logTag, "mark文件" + markFileAbsolutePath + "存在状态" + isExists);
        return isExists;
    }

    public static boolean DeleteMarkFile() {
        String markFileAbsolutePath = _fileDirAbsolutePath + "/" + vulkanMarkFile;
        File markFile = new File(markFileAbsolutePath);
        // Returns false if the file did not exist or could not be removed.
        boolean ret = markFile.delete();
        Log.i(logTag, "mark文件" + markFileAbsolutePath + "删除状态" + ret);
        return ret;
    }

    //R 列表命中当前 GPU 时才删除 mark 文件
    public static boolean DeleteMarkFileUseRFile(){
        // Reading the list also refreshes the cached renderer string via CheckVulkanDevice.
        boolean resultR = ReadUnityFiles(innerPath + gpu_R_FileName);
        Log.i(logTag, "DeleteMarkFileUseRFile resultR: " + resultR);
        if (resultR) {
            return DeleteMarkFile();
        }
        return  false;
    }

    public static String GetUnityCommand(String RawCommand) {
        // Both lists are read on every call, and each read creates and destroys a temporary EGL
        // context to query the renderer.
        boolean resultP = ReadUnityFiles(innerPath + gpu_P_FileName);
        boolean resultR = ReadUnityFiles(innerPath + gpu_R_FileName);
        Log.i(logTag, "apiLevel: " + Build.VERSION.SDK_INT +
                "versionRelease: " + Build.VERSION.RELEASE +
                "resultP: " + resultP + " resultR: " + resultR);

        String command;
        // P is tested first, so a GPU present in both lists gets Vulkan without touching the mark
        // or state files.
        if (resultP) {  //P 列表命中时直接开 vulkan。
            Log.i(logTag, "resultP: true");
            command = AppendCommandLineArgument(RawCommand, force_vulkan);
        } else if (resultR) {
            //R 列表命中时按 mark 文件判断是否回退到 gles。
            if (JudgeMarkFile()) {
                Log.i(logTag, "VkSet.JudgeMarkFile: true");
                command = AppendCommandLineArgument(RawCommand, force_gles);
            } else {
                Log.i(logTag, "VkSet.JudgeMarkFile: false");
                command = AppendCommandLineArgument(RawCommand, force_vulkan);
            }
        } else {
            Log.i(logTag, "resultP: false , resultR: false");
            // A GPU in neither list, or a failed read of both lists, ends up on GLES.
            command = AppendCommandLineArgument(RawCommand, force_gles);
        }
        return command;

    }


    /**
     * 读取 persistent 里 Json，不存在时读取 assets，并检查当前 GPU 是否在列表中
     */
    public static boolean ReadUnityFiles(String filename){

        boolean result = false;
        // filename is relative, such as "vulkan_set/gpus_r.json"; the same string is used as the
        // asset name in the fallback branch.
        String unityPath = _fileDirAbsolutePath + "/" + filename;
        File unityFile = new File(unityPath);
        Log.i(logTag, "unityPath: " + unityPath + "unityFile.exists: " +
                unityFile.exists() + " unityFile.isFile: " + unityFile.isFile());
        // A copy in the files directory, which WhiteFile writes, takes precedence over the bundled
        // asset.
        if(unityFile.exists() && unityFile.isFile()){
            try {
                Log.i(logTag,"read from unityPersistentPath");
                InputStream in = new FileInputStream(unityFile);
                int len = in.available();
                byte [] buffer = new byte[len];
                in.read(buffer);
                in.close();

                // Bytes are decoded as UTF-8; JSON errors are handled inside CheckVulkanDevice and
                // yield false.
                result = CheckVulkanDevice(new String(buffer,"UTF-8"));
            }catch (Exception ex){
                result = false;
                Log.e(logTag,ex.getMessage());
            }
        }else {
            //从 assets（unity 导出的 StreamingAssets）读取
            try {

                Log.i(logTag,"read from unityStreamingPath");

                // A missing asset throws, which is caught below and gives false.
                InputStream in = unityPlayerActivity.getAssets().open(filename);
                int len = in.available();
                byte [] buffer = new byte[len];
                in.read(buffer);
                in.close();

                result = CheckVulkanDevice(new String(buffer,"UTF-8"));
            }catch (Exception ex){
                result = false;
                Log.e(logTag,ex.getMessage());
            }
        }
        return result;
    }

    public static String GetDeviceGpu() {
        // Null before any list check; afterwards it may be "" if the renderer query failed.
        return _gpustr;
    }

    public static void WhiteFile(String filename, byte[] bytes) {
        // Targets the same files-directory folder that ReadUnityFiles checks first, so writing a
        // list file here overrides the asset copy on later reads.
        String path = _fileDirAbsolutePath + "/" + innerPath;
        File file = new File(path, filename);
        try {
            // 先创建目录
            File parentDir = file.getParentFile();
            if (parentDir != null && !parentDir.exists()) {
                boolean makeDir = parentDir.mkdirs(); // 创建目录
                if (makeDir) {
                    Log.i(logTag, "目录创建成功:" + parentDir.getAbsolutePath());
                }
            }
            // 再创建文件
            if (!file.exists()) {
                boolean isCreate = file.createNewFile();
                if (isCreate) {
                    Log.i(logTag, "文件创建成功: " + file.getAbsolutePath());
                }
            }
            // Overwrites any existing content rather than appending.
            FileOutputStream outputStream = new FileOutputStream(file, false);
            Log.i(logTag,"File path :" + file.getAbsolutePath());
            outputStream.write(bytes);
            outputStream.close();
        } catch (IOException e) {
            // Failures are only logged; the caller gets no indication.
            Log.e(logTag, e.getMessage());
        }

    }

    /**
     * 检测配置文件是否存在设备gpu
     */
    public static boolean CheckVulkanDevice(String buffer) {
        boolean result = false;
        JSONArray jsonArray;
        try {
            // Expects an object with an "AllowDevice" array of strings. Malformed JSON or a
            // missing key throws before the renderer is queried, so the cached renderer string
            // stays unchanged and the result is false.
            JSONObject jsonObject = new JSONObject(buffer);
            jsonArray = jsonObject.getJSONArray("AllowDevice");

            String gpu = getGPURenderer();
            _gpustr = gpu;
            if (gpu == null) {    //null
                result = false;
                return result;
            } else if (gpu.isEmpty()) {//""
                result = false;
                return result;
            }

            for (int i = 0; i < jsonArray.length(); i++) {
                String value = jsonArray.getString(i);
                // Exact, case-sensitive equality with no trimming or partial match; the loop stops
                // at the first identical entry.
                result = gpu.equals(value);
                if (result) {
                    Log.i(logTag, "currentGpu:" + _gpustr + " result:" + result);
                    break;
                }

            }

            if (!result) {
                Log.w(logTag, "currentGpu:" + _gpustr + " result:" + result);
            }

        } catch (JSONException j) {
            Log.e(logTag, j.getMessage());
        }

        return result;
    }

    /**
     * Here me grab the hardware information about the render
     */
    public static String getGPURenderer() {
        // Stays "" if no config matches or any EGL/GL call throws.
        String ret = "";
        try {
            final EGL10 egl = (EGL10) EGLContext.getEGL();
            final EGLDisplay dpy = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

            int[] vers = new int[2];
            egl.eglInitialize(dpy, vers);

            int[] configAttr = {
                    0x3040, 4, // EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT
                    EGL10.EGL_RED_SIZE, 8,
                    EGL10.EGL_GREEN_SIZE, 8,
                    EGL10.EGL_BLUE_SIZE, 8,
                    EGL10.EGL_ALPHA_SIZE, 8,
                    EGL10.EGL_DEPTH_SIZE, 16,
                    EGL10.EGL_NONE
            };
            EGLConfig[] configs = new EGLConfig[1];
            int[] numConfig = new int[1];
            // Requests at most one matching config; numConfig reports how many were found.
            egl.eglChooseConfig(dpy, configAttr, configs, 1, numConfig);

            if (numConfig[0] > 0) {
                EGLConfig config = configs[0];
                // A temporary context with no surface, used only to read the renderer name.
                EGLContext context = egl.eglCreateContext(dpy, config, EGL10.EGL_NO_CONTEXT, null);

                // The context must be current on this thread for glGetString to return a value.
                egl.eglMakeCurrent(dpy, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, context);
                ret = GLES10.glGetString(GLES10.GL_RENDERER);

                // Unbinds before destroying, then the display is terminated, so no EGL state
                // outlives the call.
                egl.eglMakeCurrent(dpy, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                egl.eglDestroyContext(dpy, context);
            }

            egl.eglTerminate(dpy);
        } catch (Exception ex) {
            Log.e(logTag, ex.getMessage());
        }

        return ret;
    }

    /**
     * 判断是不是vulkan参数
     */
    public static boolean CommandIsVulkan() {
        // Reflects only the most recent AppendCommandLineArgument call and is false before any
        // call.
        if (current_command.equals(force_vulkan)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 原输入参数加入指定参数。
     */
    public static String AppendCommandLineArgument(String raw, String arg) {
        String result = "";
        // Recorded before the null/empty checks, so the stored value is the argument as passed in,
        // whatever the resulting string.
        current_command = arg;
        Log.i(logTag, "arg: " + arg);
        // An empty arg leaves raw unchanged. An empty raw yields arg alone. Otherwise the two are
        // joined with a space, so "a" plus "-force-gles" gives "a -force-gles".
        if (arg == null || arg.isEmpty()) {
            result = raw;
        } else if (raw == null || raw.isEmpty()) {
            result = arg;
        } else {
            result = raw + " " + arg;
        }

        return result;

    }
}
