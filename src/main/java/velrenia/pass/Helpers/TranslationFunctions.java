package velrenia.pass.Helpers;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import velrenia.pass.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/*
Basic translation functions
 */

public class TranslationFunctions {
    //which language
    private static String WhichLanguage = "";
    //Main function
    public static String TL(Context context, String message, boolean keepNewLines)
    {
        //Base string is kept when no translation is found
        String TranslatedString=message;
        //Check if translations needed
        if (WhichLanguage.equals("nl") || WhichLanguage.equals("fr"))
        {
            //Read xml file
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            try {
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                Document doc = null;

                // Placeholder so is is assigned; the outer check ensures one of the branches below
                // always replaces it.
                InputStream is = new InputStream() {
                    @Override
                    public int read() throws IOException {
                        return 0;
                    }
                };

                if (WhichLanguage.equals("nl"))
                {
                    is = context.getResources().openRawResource(R.raw.translation_nl);
                }
                else if (WhichLanguage.equals("fr"))
                {
                    is = context.getResources().openRawResource(R.raw.translation_fr);
                }
                // The XML is parsed again on every call, including every view visited by
                // TranslateActivity.
                doc = dBuilder.parse(is);
                is.close();
                try {
                    NodeList nList = doc.getElementsByTagName("translate");
                    //read through each node
                    for (int temp = 0; temp < nList.getLength(); temp++) {
                        Element eElement = (Element) nList.item(temp);
                        //Get value original string
                        NodeList OrgString = eElement.getElementsByTagName("org");
                        if (OrgString.getLength()>0) {
                            // Case-insensitive comparison; the first matching entry wins. A match
                            // without <translated> keeps the original text.
                            if (OrgString.item(0).getTextContent().toLowerCase().equals(message.toLowerCase())) {//message match translation item
                                NodeList NodeTranslatedString = eElement.getElementsByTagName("translated");
                                if (NodeTranslatedString.getLength()>0){
                                    TranslatedString = NodeTranslatedString.item(0).getTextContent();
                                }
                                break; //Match dus break
                            }
                        }
                    }
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
            } catch (ParserConfigurationException e) {
                //Exception reading file
                Log.e("Error: ", e.getMessage());
            } catch (SAXException e) {
                //Exception reading file
                Log.e("Error: ", e.getMessage());
            }catch (IOException e) {
                //Exception reading file
                Log.e("Error: ", e.getMessage());
            }
        }
        //Remove any \n for new line items
        if (keepNewLines)
        {
            // String.replace is literal, so this targets the two characters backslash and n from
            // the resource text, not a real newline.
            TranslatedString = TranslatedString.replace("\\n", System.getProperty("line.separator"));
        }
        else TranslatedString = TranslatedString.replace("\\n","");
        //Return string
        return TranslatedString;
    }
    //Set the language to translate to
    public static void SetTranslationLanguage(String userlanguage)
    {
        WhichLanguage = userlanguage;
    }
    //Retrieve user language
    public static String GetTranslationLanguage()
    {
        return WhichLanguage;
    }
    //Translate one activity entirely (basic HintText, Text and Tag for newline in the layout
    public static void TranslateActivity(Context context, View v)
    {
        // v must be a ViewGroup or this cast throws.
        ViewGroup grp = (ViewGroup) v;
        for(int i=0;i<grp.getChildCount();i++) {
            View child = grp.getChildAt(i);
            //Set the tag
            String Tag = "";
            Log.d("APPNAME", child.toString());
            if (child instanceof ViewGroup) {
                //A groupview
                //The child is a viewgroup, take a tour down that path
                // Recurses first, then still runs the checks below on the group itself.
                TranslateActivity(context, child);
            }
            if (child instanceof EditText) {
                //An edittext
                EditText edittext = (EditText) child;
                // EditText is also a TextView, so its hint is translated here and its text in the
                // next block.
                edittext.setHint(TL(context, Objects.toString(edittext.getHint(), ""),false));
            }
            if (child instanceof TextView) {
                //A textview
                TextView textview = (TextView) child;
                try {
                    // A view without a tag throws here; Tag then stays "", and newlines are
                    // stripped.
                    Tag = child.getTag().toString();
                } catch (Exception ignored)
                {
                }
                textview.setText(TL(context, textview.getText().toString(),Tag.contains("nextline"))); //Beware of tag "nextline" (to include newlines
            }
            // A Button is also a TextView, so its text goes through TL twice; the second pass
            // changes it only if the translated text equals some <org> entry.
            if (child instanceof Button) {
                //A button
                Button button = (Button) child;
                try{
                    Tag = child.getTag().toString();
                } catch(Exception ignored)
                {
                }
                button.setText(TL(context, button.getText().toString(),Tag.contains("nextline"))); //Beware of tag "nextline" (to include newlines/
            }
        }
    }

}
