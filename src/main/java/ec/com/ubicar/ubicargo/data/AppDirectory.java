package ec.com.ubicar.ubicargo.data;

import android.app.Activity;

import ec.com.ubicar.ubicargo.AppConstants;
import ec.com.ubicar.ubicargo.MainApplication;
import ec.com.ubicar.ubicargo.utils.DataUtils;
import ec.com.ubicar.ubicargo.utils.MyLog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Creates the app's root, input and backup folders under the external path and package name, and
 * lists the CSV files found in the input folder.
 */
public class AppDirectory {

    private File AppDir;
    private File AppInDir;
    private File AppBkpInDir;

    private static String EXTERNAL_PATH = DataUtils.getExternalPath();

    private Activity activity;  //Declara el objeto activity

    private String PACKAGE_NAME = MainApplication.PACKAGE_NAME;

    /**
     * Builds the root first, then both subfolders under the same root path. Each step logs only
     * when it created a folder on this call.
     */
    public AppDirectory(String sAppDirPath, String sInputDirectory, String sBackupDirectory,
                        Activity activity) {

        this.activity = activity;

         if (createRootDirIfNotExists(sAppDirPath)){

             MyLog.i("Created root directory", MyLog.INFORMATION);
         }

        //Crea el path del subdirectorio
        String sInputDirPath = EXTERNAL_PATH + PACKAGE_NAME + File.separator + sAppDirPath + File.separator;

        //Incluye el directorio incoming
        AppInDir = new File(sInputDirPath + sInputDirectory);

        //Incluye el subdirectorio backupOut
        AppBkpInDir = new File(sInputDirPath + sBackupDirectory);

        // False here does not mean failure: it is also false when the folder already existed.
        if (createSubDiIfNotExists(AppInDir))
            MyLog.i("Created sub dir 1", MyLog.INFORMATION);


        if (createSubDiIfNotExists(AppBkpInDir))
            MyLog.i("Created sub dir 2", MyLog.INFORMATION);

    }//fin appDirectory

    public File getRootDir() {
        return AppDir;
    }

    public File getInputDir() {
        return AppInDir;
    }

    public File getBackupDir() {
        return AppBkpInDir;
    }

    public boolean checkRootDirectory(File rootDir){
        return rootDir.exists();
    }//fin checkRootDirectory

    public boolean checkSubDirectory(File subDir){
        return subDir.exists();
    }//fin checkSubDirectory

    /**
     * Sets AppDir even when the folder already exists. Returns true only when mkdirs created it on
     * this call, and false when it existed or mkdirs failed.
     */
    private boolean createRootDirIfNotExists(String appDirectoryName) {

        boolean created = false;

        //Crea el directorio raiz de la aplicacion
        AppDir = new File (EXTERNAL_PATH + PACKAGE_NAME + File.separator + appDirectoryName);

        if (!checkRootDirectory(AppDir)) {
            created = AppDir.mkdirs();
        }

        for (int i=0; i<65500; i++);

        return created;
    }//fin createRootDirIfNotExists

    /**
     * Creates the folder if it is missing, then writes and deletes a dummy file so Android's file
     * explorer lists it. The dummy file path is built from DataUtils.getRootDirectory() and this
     * folder's name, not from rootDir's own parent.
     */
    private boolean createSubDiIfNotExists(File rootDir) {

        boolean created = false;
        BufferedWriter dumbFile = null;
        FileWriter fw = null;

        String sFileTest = EXTERNAL_PATH + PACKAGE_NAME + File.separator + DataUtils.getRootDirectory()
                + File.separator + rootDir.getName() + File.separator + "dummy.txt";

        ArrayList<String> filesPath = new ArrayList<String>();
        filesPath.add(sFileTest);

        if (!checkSubDirectory(rootDir)) {

            // The dummy file is handled only when the folder was newly created here. An existing
            // folder skips straight to the closing pause.
            if (rootDir.mkdirs()) {

                created = true;
                try {

                    // Pauses 200 ms after mkdirs before the dummy file is created inside the new
                    // folder.
                    TimeUnit.MILLISECONDS.sleep(AppConstants.DELAY_200MS);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }//end catch

                // Archivo temporal para que el explorador de Android registre el directorio
                File newFile = new File(sFileTest);
                try {

                    if (!newFile.exists()){

                        if (newFile.createNewFile()){
                            MyLog.i("Dummy file created for " + rootDir, MyLog.INFORMATION);
                        }//end if
                    }//end if

                    // Opens in append mode, so an existing dummy file gets the text added to it.
                    fw = new FileWriter(sFileTest, true);
                    dumbFile = new BufferedWriter(fw);
                    dumbFile.write("dummy test");

                } catch (Exception e) {

                    MyLog.i("Error 400 by creating subdirectories: " + e.toString(), MyLog.SEVERE);

                    // Rethrows as an unchecked exception. The finally block still closes the
                    // writers, notifies the explorer and deletes the file first.
                    throw new RuntimeException("Error al crear subdirectorios" + e);
                } finally {

                    try {

                        if (dumbFile != null)
                            dumbFile.close();

                        if (fw != null)
                            fw.close();

                        // The explorer is updated before the dummy file is deleted, so the scan
                        // sees the file at least once.
                        DataUtils.updateAndroidExplorer(activity, filesPath);
                        if (newFile.delete()){
                            MyLog.i("Dummy file deleted", MyLog.INFORMATION);
                        }//end if

                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }

            }else {
                MyLog.i("No es posible crear el subdirectorio "  + rootDir, MyLog.INFORMATION);
            }
        }

        // This 100 ms pause runs on every call, including when the folder already existed.
        try {

            TimeUnit.MILLISECONDS.sleep(100);

        } catch (InterruptedException e) {
            e.printStackTrace();
        }//end catch

        return created;
    }//fin createSubDiIfNotExists

    /**
     * Full paths of non-hidden files whose text after the last '.' is exactly "csv". The match is
     * case-sensitive, so "a.CSV" is skipped. Returns an empty list if the input folder is not a
     * directory.
     */
    private ArrayList<String> getPathOfAllIncommingFiles() {

        ArrayList<String> pathCmp = new ArrayList<String>();
        String cmp;
        String auxCmp;
        File[] dirList = null;

        if (AppInDir.isDirectory()) {

            dirList = AppInDir.listFiles();

            //Obtiene la lista de archivos
            for(File file : dirList){

                if(!file.isHidden()){//Los archivos ocultos no deben ser tomados en cuenta

                    auxCmp = file.toString();

                    if (auxCmp != null){

                        cmp = auxCmp.substring(auxCmp.lastIndexOf(".") + 1, auxCmp.length());

                        if(cmp.equals("csv")){
                            pathCmp.add(auxCmp);
                        }
                    }//end if
                }//end if
            }//end for
        }//end if

        return pathCmp;
    }//fin getPathOfAllIncommingFiles

    /**
     * Same filter as getPathOfAllIncommingFiles, but returns bare file names such as "data.csv"
     * instead of full paths.
     */
    public ArrayList<String> getWholeNameOfAllIncommingFiles() {

        ArrayList<String> nameCmp = new ArrayList<String>();
        File[] dirList = null;

        if (AppInDir.isDirectory()) {

            dirList = AppInDir.listFiles();

            //Obtiene la lista de archivos
            String cmp;
            for (File file : dirList) {

                if (!file.isHidden()) { //Los archivos ocultos no deben ser tomados en cuenta

                    cmp = file.toString();

                    if (cmp != null) {

                        cmp = cmp.substring(cmp.lastIndexOf(".") + 1, cmp.length());

                        if (cmp.equals("csv")) {

                            nameCmp.add(file.getName());

                        }//end if cmp
                    }//end if cmp notnull
                }//end if hidden
            }//end for
        }//end isDirectory

        return nameCmp;
    }//fin getWholeNameOfAllIncommingFiles

    /**
     * Returns the part of each CSV name before the first '_'. "ABC_123.csv" gives "ABC", while
     * "ABC.csv" has no '_' and gives the whole "ABC.csv".
     */
    public ArrayList<String> getTheFistPartOfNameOfAllIncommingFiles() {

        ArrayList<String> nameCmp = new ArrayList<String>();
        File[] dirList = null;

        if (AppInDir.isDirectory()) {

            dirList = AppInDir.listFiles();

            //Obtiene la lista de archivos
            String cmp;
            for (File file : dirList) {

                if (!file.isHidden()) { //Los archivos ocultos no deben ser tomados en cuenta

                    cmp = file.toString();

                    if (cmp != null) {

                        cmp = file.getName();
                        cmp = cmp.substring(cmp.lastIndexOf(".") + 1, cmp.length());

                        if (cmp.equals("csv")) {

                            String aux = file.getName();
                            String[] aAux = aux.split("_"); //Separa el nombre en dos partes: antes y despues del caracter _
                            String sPart = aAux[0];
                            nameCmp.add(sPart);

                        }//end if cmp
                    }//end if cmp notnull
                }//end if hidden
            }//end for
        }//end isDirectory

        return nameCmp;
    }//fin getTheFistPartOfNameOfAllIncommingFiles

    /**
     * Returns names only, not paths, of regular files in sDir. Subdirectories are logged and left
     * out, and the search does not go into them.
     */
    public static List<String> getAllFilesFromDirectory(String sDir){

        List<String> theListOfFiles = new ArrayList<String>();

        File file = new File(sDir);                         //Obtiene todos los archivos
        File[] listFiles = file.listFiles();                //Obtiene separados los archivos
        if (listFiles == null) {                            //No existe o no es un directorio
            return theListOfFiles;
        }
        for (File filesrc : listFiles) {                    //Recorre los archivos
            if (filesrc.isFile()) {
                MyLog.i("File " + filesrc.getName(), MyLog.INFORMATION);
                theListOfFiles.add(filesrc.getName());
            } else if (filesrc.isDirectory()) {
                MyLog.i("Directory " + filesrc, MyLog.INFORMATION);
            }
        }

        return theListOfFiles;

    }//end getAllFilesFromDirectory

    public ArrayList<String> getAllIncommingFilePaths() {
        return getPathOfAllIncommingFiles();
    }//end getAllIncommingFilePaths

    /**
     * Unlike the name suggests, a close failure is logged and rethrown as RuntimeException. A null
     * input is ignored.
     */
    private void closeQuitly(InputStream input) {
        try {

            if (input != null)
                input.close();

        } catch (IOException e) {

            MyLog.i("Error 402 while closing input stream: " + e.toString(), MyLog.SEVERE);

            throw new RuntimeException("Error while closing input stream: " + e);
        }
    }//fin closeQuitly

}//FIN CLASS
