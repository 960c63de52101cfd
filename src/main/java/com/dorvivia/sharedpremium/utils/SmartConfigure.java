/*
 * Supplies the endpoint address that SmartConnection posts its encrypted requests to.
 */
package com.dorvivia.sharedpremium.utils;

public class SmartConfigure {

    public String smartApi(){
        return "http://apps.service.example/4shared/4shared_v1.2.php";
    }


}
