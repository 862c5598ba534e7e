package au.com.pelnovex.utils;

import java.util.ArrayList;
import java.util.HashMap;

public class Consts {

    // Track codes from push messages and dynamic links, filled by MainActivity and read (then
    // cleared) by QueueActivity when the reservation is made.
    public static ArrayList<HashMap<String, String>> trackingCodeHash = new ArrayList<HashMap<String, String>>();

}
