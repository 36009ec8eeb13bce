package com.privonix.touch.android.utils;

import com.privonix.touch.android.App;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 *  This class provides temporary file for the clients. The <code>clientId</code> identifies a
 *  particular client. The client is responsible for providing identifiers unique at least in the app
 *  process session. Files can be deleted only by the same client that allocated them and this
 *  protection is also done by the unique <code>clientId</code>.
 *
 *  In case two different locations in the code need to delete files independently from each other,
 *  their <code>clientId</code>s should be different.
 *
 */
public class TempFileManager {
    private static final String TEMP_DIR = "temp_files";
    private static final String FILE_PREFIX = "temp_";
    private static final String FILE_DEFAULT_EXTENSION = "tmp";

    private static TempFileManager instance;

    private File dir;
    private HashMap<String, ArrayList<File>> clients;

    public static synchronized TempFileManager getInstance(){
        if (instance == null){
            instance = new TempFileManager();
        }
        return instance;
    }

    private TempFileManager(){
        clients = new HashMap<>();
        dir = App.getContext().getExternalFilesDir(null);
        dir = new File(dir, TEMP_DIR);
        if (!dir.exists()){
            dir.mkdirs();
        }
    }

    private int getFileIndex(String fileName){
        // Expects names like "temp_12.ext"; any other file in the directory makes the parse throw.
        return Integer.valueOf(fileName.substring(FILE_PREFIX.length(), fileName.indexOf('.')));
    }

    private int getNextFileIdentifier(){
        // Scanning the directory means numbering carries on after files from earlier sessions,
        // e.g. temp_3 and temp_7 present gives 8.
        File[] files = dir.listFiles();
        int maxIndex = 0;
        // listFiles() returns null when the directory cannot be read, which would throw here.
        for (File f : files){
            int fileIndex = getFileIndex(f.getName());
            if (maxIndex < fileIndex){
                maxIndex = fileIndex;
            }
        }
        return maxIndex + 1;
    }

    private File createFile(String extension){
        String fileName = FILE_PREFIX + getNextFileIdentifier() + "." + extension;
        File result = new File(dir, fileName);
        try {
            result.createNewFile();
        } catch (IOException e) {
            // A failure to create the file is raised as an unchecked Error instead of being
            // returned.
            throw new Error(e);
        }
        return result;
    }

    public synchronized File createFile(String clientId, String extension){
        if (extension == null){
            extension = FILE_DEFAULT_EXTENSION;
        }
        if (!clients.containsKey(clientId)){
            clients.put(clientId, new ArrayList<>());
        }
        ArrayList<File> clientfiles = clients.get(clientId);
        File newFile = createFile(extension);
        clientfiles.add(newFile);
        return newFile;
    }

    public synchronized void deleteFiles(String clientId){
        ArrayList<File> clientFiles = clients.get(clientId);
        if (clientFiles != null){
            for (File f : clientFiles){
                f.delete();
            }
        }
        // After this the client id starts with an empty list again if it is used later.
        clients.remove(clientId);
    }

    public synchronized void deleteAll(){
        // Removes every file in the directory, including ones left over from earlier sessions.
        File[] files = dir.listFiles();
        for (File f : files){
            f.delete();
        }
        clients.clear();
    }
}
