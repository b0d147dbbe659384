/*
 * Persists app data in two ways: key-value settings in the private SharedPreferences file
 * pass_settings, and text files under the public Documents directory in Pass/<folder>. The setting
 * getters and setters share that one preferences file, so a key saved by one setter is read back
 * by the getter of the matching type. The file methods each rebuild the same
 * Documents/Pass/<folder>/<filename> path and treat a file as lines ending in CRLF:
 * writeDataToFile appends a line, getLineFromFile reads one by its 1-based number, and
 * deleteLineFromFile rewrites the file without one. File I/O errors are caught and become false,
 * an empty string, or no result rather than exceptions.
 */
package velrenia.pass.Helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;

public class LocalStorageFunctions {

    ///////////SAVE AND RETRIEVE SETTINGS
    public static void SaveStringSetting(Context ctx, String key, String text)
    {
        //Get preferences
        SharedPreferences pass_settings = ctx.getSharedPreferences("pass_settings", Context.MODE_PRIVATE);
        // commit writes synchronously, so the value is stored when this method returns. Its
        // success flag is discarded.
        SharedPreferences.Editor editor = pass_settings.edit();
        editor.putString(key, text);
        editor.commit();
    }
    public static String GetStringSetting(Context ctx, String key, String default_text)
    {
        // default_text is returned only when the key is absent. A key stored with a different type
        // makes getString throw ClassCastException.
        SharedPreferences pass_settings = ctx.getSharedPreferences("pass_settings", Context.MODE_PRIVATE);
        //Return
        return pass_settings.getString(key, default_text);
    }
    //Get BooleanSetting
    public static Boolean GetBooleanSetting(Context ctx, String key, Boolean default_status)
    {
        SharedPreferences pass_settings = ctx.getSharedPreferences("pass_settings", Context.MODE_PRIVATE);
        //Return
        return pass_settings.getBoolean(key, default_status);
    }

    //Save int value
    public static void saveIntSetting(Context ctx, String key, Integer value)
    {
        //Get preferences
        SharedPreferences pass_settings = ctx.getSharedPreferences("pass_settings", Context.MODE_PRIVATE);
        // The Integer is unboxed here, so value must not be null.
        SharedPreferences.Editor editor = pass_settings.edit();
        editor.putInt(key, value);
        editor.commit();
    }
    //Retrieve int value
    public static int getIntSetting(Context ctx, String key, Integer default_value)
    {
        SharedPreferences pass_settings = ctx.getSharedPreferences("pass_settings", Context.MODE_PRIVATE);
        //Return
        return pass_settings.getInt(key, default_value);
    }


    ///////////LOCAL STORAGE FUNCTIONS
    //Is user able to write to storage
    public boolean isExternalStorageWritable() {
        // Only MEDIA_MOUNTED counts as writable. A read-only mount reports MEDIA_MOUNTED_READ_ONLY
        // and gives false.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }
    //Get filename
    public static String getFullFileName(String folder, String filename, String extension)
    {
        // The folder is created as a side effect, but the file is not. The result is only a path
        // of the form Documents/Pass/<folder>/<filename>.<extension>.
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOCUMENTS) + "/Pass/",folder);
        file.mkdirs();
        File newfile = new File(file, filename +"." + extension);
        return newfile.toString();
    }
    //Check if a file exists
    public static boolean fileExists(String folder, String filename)
    {
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOCUMENTS) + "/Pass/",folder);
        file.mkdirs();
        file.setExecutable(true);
        file.setReadable(true);
        file.setWritable(true);
        // Unlike getFullFileName, filename is used as given with no extension appended, so callers
        // must include the extension themselves.
        File newfile = new File(file, filename);
        return newfile.exists();
    }
    //Remove file
    public static boolean DeleteFile(String folder, String filename)
    {
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOCUMENTS) + "/Pass/",folder);
        file.mkdirs();
        file.setExecutable(true);
        file.setReadable(true);
        file.setWritable(true);
        File newfile = new File(file, filename);
        //Delete file if exists
        if (newfile.exists()) {
            newfile.delete();
        }
        // Success means the file is absent afterwards, so a file that never existed also returns
        // true.
        if (newfile.exists()) return false;
        return true;
    }
    //Write to file, false when it could not be written
    public static boolean writeDataToFile(String folder, String filename, String data, boolean append)
    {
        // The stream below always opens in append mode. Deleting the file first is therefore what
        // makes a call with append false overwrite instead of add.
        if (!append) {
            //Remove existing file
            DeleteFile(folder, filename);
        }
        //Get folder
        final File folderobject = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOCUMENTS) + "/Pass/",folder);
        folderobject.mkdirs();
        //Set the actual file
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOCUMENTS) + "/Pass/" + folder,filename);
        try {
            // Each call adds data followed by CRLF, so one call writes one line for
            // getLineFromFile and deleteLineFromFile to count. The writer uses the platform
            // default charset.
            FileOutputStream fos = new FileOutputStream(file, true);
            OutputStreamWriter out = new OutputStreamWriter(fos);
            out.append(data);
            out.append("\r\n");
            out.close();
            fos.close();
        }
        catch (Exception e)
        {
            //Some error occurred
            return false;
        }
        return true;
    }
    //Get line from file
    public static String getLineFromFile(String folder, String filename, Integer whichline)
    {
        Integer linecount=0;
        String readstring ="";
        //Get the file
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOCUMENTS) + "/Pass/" + folder,filename);
        try {
            FileInputStream instream = new FileInputStream(file);
            BufferedReader myReader = new BufferedReader(new InputStreamReader(instream));
            //Read each line
            String aDataRow = myReader.readLine();
            while (aDataRow != null){
                linecount++;
                // Lines are counted from 1, and the first line whose number reaches whichline is
                // returned. So 3 gives the third line, 0 or a negative number gives the first, and
                // a number past the end leaves the empty string.
                if (linecount >= whichline)
                {
                    //Found
                    readstring = aDataRow;
                    break;
                }

                //Continue
                aDataRow = myReader.readLine();
            }
            myReader.close();
            instream.close();
        }
        catch (Exception e)
        {
            //Some error occurred
        }
        // A missing or unreadable file also returns the empty string, the same as an empty line.
        return readstring;
    }
    //Delete line from file
    public static void deleteLineFromFile(String folder, String filename, Integer whichline)
    {
        //Which line
        whichline = whichline - 1; //array holds 0-start

        //Allocate lines
        List<String> lines = new LinkedList<String>();
        //Get file
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOCUMENTS) + "/Pass/" + folder,filename);
        // whichline has just been shifted from the 1-based numbering that getLineFromFile uses, so
        // 1 removes the first line. The whole file is read into memory before it is rewritten.
        try {
            //Open file
            Scanner ins = new Scanner(new FileInputStream(file), "UTF-8");
            while (ins.hasNextLine())
            {
                lines.add(ins.nextLine()); //Fill list
            }
            // The int cast below selects remove(int index). Without it, remove(Object) would look
            // for a string equal to the Integer and remove nothing. An index outside the list
            // throws before the file is reopened, so the file stays unchanged.
            ins.close();

            //Remove the line
            lines.remove((int) whichline);

            //Write the new list to the file
            FileWriter fw = new FileWriter(file, false);
            // FileWriter with append false truncates the file. Every remaining line is written
            // back with CRLF, including the last one.
            BufferedWriter bw = new BufferedWriter(fw);
            for (String line:lines) {
                bw.write(line);
                bw.write("\r\n");
            }
            bw.flush();
            bw.close();
        }
        catch (Exception e)
        {
            //Some error occurred
        }
    }

    //Get album storage dir
    public File getPublicAlbumStorageDir(String albumName) {
        // Get the directory inside the user's public documents directory.
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOCUMENTS), albumName);
        // mkdirs returns false when the folder already exists or cannot be made, so the output
        // file is written only on the call that first creates the folder.
        if (!file.mkdirs()) {
            return file;
        }
        else
        {
            //SET permissions
            file.setExecutable(true);
            file.setReadable(true);
            file.setWritable(true);
            //Let's create and rewrite the output file
            File output = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOCUMENTS) + "/Pass","output.txt");
            // output.txt goes into Documents/Pass, not into the albumName folder, and is
            // overwritten with a fixed text. Any error is ignored, and the folder is still
            // returned.
            try {
                output.createNewFile();
                FileOutputStream fos = new FileOutputStream(output);
                OutputStreamWriter out = new OutputStreamWriter(fos);
                out.append("xxxxxx");
                out.close();
                fos.close();
            }
            catch(Exception e)
            {

            }
        }

        return file;
    }
}
