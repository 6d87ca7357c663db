package com.drarebex.entrenosolo.Utils;

/**
 * Clase para almacenar los códigos de petición, alarmas y permisos del proyecto
 */

public class Codes {

    /**
     * Alarm ids use the 2000s, activity request codes the 1000s and permission requests the 3000s.
     * A new code must not repeat one of the same kind.
     */
    public final static int ALARM_TOKEN_REFRESH = 2000;
    public final static int CODE_START_ACTIVITY_RESULT_MENU_DRAWER = 1000;
    public final static int CODE_START_ACTIVITY_RESULT_SIGN_UP = 1001;
    public final static int CODE_START_ACTIVITY_RESULT_READ_QR_SCANNER = 1002;
    public final static int REQUEST_PERMISSON_CAMERA = 3000;
    public final static int REQUEST_PERMISSON_WRITE_EXTERNAL_STORAGE =3001;

    private Codes(){

    }
}
