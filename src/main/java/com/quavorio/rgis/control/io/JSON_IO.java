package com.quavorio.rgis.control.io;

import com.quavorio.rgis.model.OSMContainer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class JSON_IO
{
    
    
    /**
     * Opens the given file for reading and closes it again; no data is parsed yet.
     * 
     * @param jsonFile
     * @return always null
     * @throws java.io.FileNotFoundException 
     */
    public static OSMContainer read(File jsonFile) throws FileNotFoundException
    {
        // Only opens and closes the file, so a missing file still surfaces as
        // FileNotFoundException before null is returned.
        BufferedReader br = new BufferedReader(new FileReader(jsonFile));
        try {
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return null;
    }
    
}
