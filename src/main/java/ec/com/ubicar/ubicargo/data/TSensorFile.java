package ec.com.ubicar.ubicargo.data;

import android.util.Log;

import ec.com.ubicar.ubicargo.geo.TrackingController;
import ec.com.ubicar.ubicargo.geo.model.Position;
import ec.com.ubicar.ubicargo.utils.DataUtils;
import ec.com.ubicar.ubicargo.utils.MyLog;
import ec.com.ubicar.ubicargo.utils.Settings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TSensorFile {

    private static final String TAG = "TSensorFile";
    private File f_tsFile;
    private String s_filePath;
    private int i_tCheckSum = 0;
    private String s_lineData;
    private int i_lineSize;
    private int fileNumId = 0;
    private String s_previousLineData;
    private final static int NUMBER_OF_FIELDS_IN_REGISTER = 9;
    private final static int NUMBER_OF_FIELDS_IN_REGISTER_E = 8;

    private boolean newData = false;

    /**
     * Constructor de la clase
     * 
     * @param fileName
     *            Nombre del archivo en el directorio de respaldo
     */
    public TSensorFile(String fileName) {

        s_filePath = DataUtils.getFullPathBackupDirectory() + fileName;

        f_tsFile =  new File(s_filePath);
        s_previousLineData = null;
    }// constructor

    /**
     * Metodo que comprueba si el archivo ha sido creado.
     * 
     * @return Verdadero si el archivo existe en el dispositivo, caso contrario
     *         falso.
     */

    public boolean existsFile() {
        return f_tsFile.exists();
    }

    /**
     * Metodo que obtiene el primer registro del SD, y elimina el en el archivo
     * temporal
     * 
     * @return Dato a ser actualizado
     * @throws IOException
     */
    public String getRegisterToUpdate() throws IOException {
        // Removes and returns the first line, or null when the file is empty.
        return removeNthLine(s_filePath, 0);
    }

    /**
     * Metodo ayudante para removeNthLine y obtener el elemento
     * 
     * @param f
     *            Path del archivo
     * @param toBeDeleted
     *            Posicion en el archivo que se quiere eliminar
     * @return El registro que fue eliminado del archivo
     * @throws IOException
     */

    private String removeNthLine(String f, int toBeDeleted) throws IOException {
        RandomAccessFile file = new RandomAccessFile(f, "rw");

        for (int i = 0; i < toBeDeleted; i++) {
            file.readLine();
        }
        long posStart = file.getFilePointer();

        // Null when the file has no line at that position; the loop then copies nothing and the
        // file length is unchanged. Each byte becomes one char, so multibyte text is not decoded.
        String line = file.readLine();
        long posEnd = file.getFilePointer();
        byte[] buffer = new byte[1024];
        int n;
        // This will loop until the last line is being copied.
        while (-1 != (n = file.read(buffer))) {
            // read() moved the pointer past the chunk, so seek back to posStart before writing it
            // over the removed line's bytes.
            file.seek(posStart);
            file.write(buffer, 0, n);

            posEnd += n;
            file.seek(posEnd);
            posStart += n;
        }

        file.setLength(posStart);
        file.close();

        return line;
    }
    

    // Builds a position from a register line; the device id is the file name prefix before "_"
    private Position processFileLine(String fileName, String[] dataFile){
        DateFormat inputFormat = new SimpleDateFormat("ddMMyyyy HH:mm",Locale.getDefault());
        Position position = null;
        // With no "_" in fileName, indexOf gives -1 and substring throws.
        String deviceId = fileName.substring(0, fileName.indexOf("_"));
        try{
            double latitude = Double.parseDouble(dataFile[1]);
            double longitude = Double.parseDouble(dataFile[2]);
            // Fields 3 and 4 are joined, e.g. "05032021" and "14:30". Fields 0 and 5 are not read.
            Date d = inputFormat.parse(dataFile[3]+" "+dataFile[4]);
            double battery = Double.parseDouble(dataFile[6]);
            double temperature = Double.parseDouble(dataFile[7]);
            double humidity = Double.parseDouble(dataFile[8]);
            position = new Position();
            position.setDeviceId(deviceId);
            position.setLatitude(latitude);
            position.setLongitude(longitude);
            position.setTime(d);
            position.setBattery(battery);
            position.setTemperature(temperature);
            position.setHumidity(humidity);
            // These values are set to zero because the register carries no such fields.
            position.setSpeed(0.0d);
            position.setAccuracy(0.0d);
            position.setCourse(0.0d);
            position.setAltitude(0.0d);
        }catch(ParseException | NumberFormatException pe){
            MyLog.e(TAG, "Exception conversion on proccess file line " + pe.toString(), MyLog.SEVERE);
        }
        return position;
    }

    public void updateRegisterInDataBase(TrackingController trackingController, String registerData) {


        String[] dataFile = registerData.split(";");

        if (dataFile.length == NUMBER_OF_FIELDS_IN_REGISTER) {
            Position position = processFileLine(f_tsFile.getName(), dataFile);
            if(position != null){
                trackingController.writeFromFile(position);
            }
        }else{
            MyLog.e(TAG, "No es posible registrar en la base de datos: " + registerData, MyLog.INFORMATION );
        }

    }




    /**
     * Metodo que lee todos los registros del archivo y los escribe en la base de datos
     * 
     */
    public void FileDataToDataBase(TrackingController trackingController) {
        final int DELAY = 150;

        InputStream in = null;

        try {
            in = new FileInputStream(s_filePath);

            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;

            while ((line = reader.readLine()) != null) {

                Log.i(TAG, "READ " + line);

                String[] dataFile = line.split(";");

                if (dataFile.length == NUMBER_OF_FIELDS_IN_REGISTER) {
                    Position position = processFileLine(f_tsFile.getName(), dataFile);
                    if(position != null){
                        trackingController.writeFromFile(position);
                    }
                }
                // 150 ms pause after every line, including lines skipped for a wrong field count.
                // The file is not changed afterwards.
                DataUtils.delay(DELAY);
            }

        } catch (IOException e) {
            MyLog.i("Error 200: File not found: " + e.toString(), MyLog.SEVERE);

        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // Retries the close and turns a second failure into a RuntimeException.
                    closeQuietly(in);
                }
            }
        }
    }

    private void closeQuietly(InputStream closeable) {

        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ioe) {
            MyLog.i("Error 303 while closing input stream " + ioe.toString(), MyLog.SEVERE);
            throw new RuntimeException("Error while closing input stream: " + ioe);
        }
    }

    public void AppendDataInCSVFile() {

        BufferedWriter buffWriter = null;
        FileWriter ext = null;

        try {
            File exportDir = new File(s_filePath);

            if (!exportDir.exists()) {
                if (exportDir.createNewFile()) {
                    MyLog.i("Output file was created: " + s_filePath, MyLog.INFORMATION);
                }
            }
            // true opens in append mode, so each call adds one line at the end of the backup file.
            ext = new FileWriter(s_filePath, true);
            buffWriter = new BufferedWriter(ext);
            MyLog.e(TAG, "Adding: " + s_lineData, MyLog.INFORMATION);
            // This changes s_lineData itself, so getLineData returns the line with a trailing
            // newline after an append.
            s_lineData += "\n";
            buffWriter.write(s_lineData);

        } catch (Exception e) {
            MyLog.i("Error in opening CSV file: " + e, MyLog.INFORMATION);
        } finally {
            try {
                if (buffWriter != null)
                    buffWriter.close();

                if (ext != null)
                    ext.close();
            } catch (IOException e) {
                e.printStackTrace();
                MyLog.i("Error by clossing file writer : " + e.toString(),MyLog.INFORMATION);
            }
        }
    }

    /**
     * Metodo utilizado para validar la informacón que se recibe
     * en la variable s_lineData a guardar el la sd en un archivo
     * 
     * @param dataStr
     *            Dato que se desea almacenar en la SD
     * @return Verdadero si la informacion es valida, falso caso contrario
     */
    public boolean isValidData(String dataStr) {

        int checkSumStart = dataStr.lastIndexOf(";");

        int remoteCheckSum;
        boolean valid = false;

        String sumDev = dataStr.substring(checkSumStart + 1, dataStr.length()).trim();

        try {

            remoteCheckSum = Integer.parseInt(sumDev);

            // With no ";" in dataStr, this substring throws. The exception is caught, so the
            // method returns false.
            String rawData = dataStr.substring(0, dataStr.lastIndexOf(";"));

            byte localCheckSum = DataUtils.checkSum(rawData.getBytes());

            // localCheckSum is a signed byte, so only remote values from -128 to 127 can match.
            if (remoteCheckSum == localCheckSum) {

                /* VALIDATING IF THE DATA IS EQUAL TO THE PREVIOUS */

                if (s_previousLineData == null || !s_previousLineData.equals(rawData)) {
                    s_lineData = rawData;
                    i_lineSize = s_lineData.length();

                    if (s_lineData.split(";").length == NUMBER_OF_FIELDS_IN_REGISTER) {
                        // Running XOR of every accepted line's checksum; checksums 5 and 3 give 6.
                        // isValidChSum compares the device total against this value.
                        i_tCheckSum ^= remoteCheckSum;
                        valid = true;
                    }

                    // An 8-field line ending in "E." is accepted and XORed, but
                    // updateRegisterInDataBase and FileDataToDataBase only write 9-field lines.
                    if (s_lineData.split(";").length == NUMBER_OF_FIELDS_IN_REGISTER_E
                            && s_lineData.split(";")[NUMBER_OF_FIELDS_IN_REGISTER_E - 1].equals("E.")) {
                        i_tCheckSum ^= remoteCheckSum;
                        valid = true;
                    }

                    // Lines with the right checksum but a field count other than 9 or 8-with-"E."
                    // are still stored here and in s_lineData, yet return false.
                    s_previousLineData = s_lineData;
                    newData = true;

                } else {
                    newData = false;

                    MyLog.e(TAG, "Data repeated!: " + rawData, MyLog.SEVERE);

                    valid = true;
                }

            } else {
                MyLog.e(TAG, "ERROR Sum: " + i_tCheckSum + " Remote: " + remoteCheckSum + " Local: " + localCheckSum,
                        MyLog.SEVERE);
            }

        } catch (Exception ex) {
            MyLog.e(TAG, "Data Validation: Can't convert check sum on: " + ex.toString(), MyLog.SEVERE);
        }

        return valid;
    }

    /**
     * Metodo utilizado para validar el checksum de una linea de datos
     * 
     * @param dataStr
     *            Linea de datos con el checksum al final
     * @return Verdadero si la informacion es valida, falso caso contrario
     */
    public static boolean isValidLine(String dataStr) {

        // Static and stateless; unlike isValidData it touches neither the running checksum nor the
        // repeat guard.
        int checkSumStart = dataStr.lastIndexOf(";");

        int remoteCheckSum;

        String sumDev = dataStr.substring(checkSumStart + 1, dataStr.length()).trim();

        try {
            remoteCheckSum = Integer.parseInt(sumDev);

            byte localCheckSum = DataUtils.checkSum(dataStr.substring(0, dataStr.lastIndexOf(";")).getBytes());
            if (remoteCheckSum == localCheckSum) {

                return true;
            }
        } catch (Exception ex) {
            MyLog.e(TAG, "Line validation: Can't convert check sum on: " + ex.toString(), MyLog.SEVERE);
        }

        return false;
    }

    /**
     * Metodo que busca errores en el checksum
     * 
     * @param sumDev
     *            Cheksum enviado desde el dispositivo
     * @return Verdadero si no existe algún error en la validación
     */

    public boolean isValidChSum(String sumDev) {
        sumDev = sumDev.trim();
        int i_remoteCheckSum = 0;

        try {

            i_remoteCheckSum = Integer.parseInt(sumDev);

            if (i_remoteCheckSum == i_tCheckSum) {
                return true;
            } else {
                MyLog.e(TAG, "Check sum error", MyLog.WARNING);
            }

        } catch (Exception e) {
            MyLog.e(TAG, "Can't convert check sum " + e.toString(), MyLog.SEVERE);
            return false;
        }

        return false;
    }

    /**
     * Metodo utilizado para obtener la s_lineData al momento de escribir en el
     * archivo
     * 
     * @return La lineData
     */

    public String getLineData() {
        return s_lineData;
    }

    /**
     * Metodo que retorna el tamaño de la linea de datos en el archivo
     * 
     * @return Tamaño de la liena de datos
     */

    public int getReceivedBytes() {
        return i_lineSize;
    }

    /**
     * Metodo que resetea la sumatoria de comprobacion
     */
    public void resetCheckSum() {
        i_tCheckSum = 0;
        s_previousLineData = null;
    }

    public boolean getDataStatus() {
        return newData;
    }

    /**
     * Metodo utilizado para eliminar en el archivo
     */

    public boolean deleteTSensorFile() {

        MyLog.i(TAG, "Deleting file: " + f_tsFile.getName(), MyLog.WARNING);
        // Only the repeat guard is cleared; the running checksum is kept.
        s_previousLineData = null;

        return f_tsFile.delete();
    }

    private String createBackupFile(String fileName) {
        String bfileName = null;
        try {

            bfileName = fileName + "_" + fileNumId + ".txt";
            File file = new File(DataUtils.getFullPathRegisterDirectory(), bfileName);
            // Tries name_0.txt, name_1.txt, ... until a free name is found. fileNumId keeps the
            // last index, so copyTSensorFile resets it first.
            if (file.exists()) {
                fileNumId++;
                return createBackupFile(fileName);
            } else {
                return bfileName;
            }

        } catch (Exception e) {
            MyLog.e(TAG, "Exception by creating a backup file", MyLog.INFORMATION);
        }

        return bfileName;
    }

    /**
     * Metodo utilizado para copiar el archivo del directorio de respaldo a la
     * carpeta register
     * 
     * @return Verdadero si el archivo fue copiado exitosamente, falso caso
     *         contrario
     */

    public boolean copyTSensorFile() {

        MyLog.i(TAG, "Copying file: " + f_tsFile.getName(), MyLog.WARNING);

        fileNumId = 0;
        String fullPath = DataUtils.getFullPathRegisterDirectory() + f_tsFile.getName();

        try {
            File output = new File(fullPath);

            if(output.exists()){

                String str = f_tsFile.getName();
                // The extension is stripped only when a dot follows the first character.
                if(str.indexOf(".") > 0)
                    str = str.substring(0, str.lastIndexOf("."));

                String bfileName = createBackupFile(str);
                if (bfileName != null) {
                    fullPath = DataUtils.getFullPathRegisterDirectory() + bfileName;
                    output = new File(fullPath);
                }

            }

            // The source file is copied, not moved, and stays in the backup directory. An empty
            // source still yields true.
            try (InputStream in = new FileInputStream(f_tsFile);
                 OutputStream out = new FileOutputStream(output)) {

                byte[] buffer = new byte[1024];
                int i_index;

                while ((i_index = in.read(buffer)) > 0) {
                    out.write(buffer, 0, i_index);
                }
            }

            return true;

        } catch (Exception e) {
            MyLog.e(Settings.TAG, "Error by moving the sincronized file", MyLog.INFORMATION);
        }
        return false;
    }

}// TSensorFile
