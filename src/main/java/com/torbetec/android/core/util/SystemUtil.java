/*
 * Builds a JSON report of the packages that hold Bluetooth permissions, shaped as
 * {"packages":[{"name", "installed", "bt_permissions"}, ...]}. buildPackagesJson asks
 * getBluetoothPackages for one object per package. That method queries the package manager, and
 * for each package setInstalledField and setPermissionsFields fill the object.
 * setPermissionsFields works through getBluetoothPermissionsFor, which writes into one shared
 * three-slot buffer. Failures are logged and caught at each step, so callers get an empty list or
 * object rather than an exception.
 */
package com.torbetec.android.core.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.torbetec.android.core.Log;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SystemUtil {

    /**
     * Shared by every call, with a fixed slot order: 0 holds BLUETOOTH, 1 BLUETOOTH_ADMIN and 2
     * BLUETOOTH_PRIVILEGED.
     */
    private static final String[] btPermissionsBuffer = new String[3];

    public static JSONObject buildPackagesJson(JSONObject json, String systemName, Context ctx) {

        JSONObject result = null;

        try {
            result = new JSONObject();

            final List<JSONObject> appsJson = SystemUtil.getBluetoothPackages(ctx);
            JSONArray appsJA = new JSONArray();
            for (JSONObject aJson : appsJson) {
                appsJA.put(aJson);
            }

            result.put("packages", appsJA);
        } catch (Exception e) {
            // On any exception the partial result is dropped and an empty object without a
            // packages key is returned, so the result is never null.
            result = new JSONObject();
        }
        return result;
    }

    private static List<JSONObject> getBluetoothPackages(Context ctx) {

        final String METHOD_NAME = "getInstalledBluetoothApps";
        final List<JSONObject> appList = new LinkedList<JSONObject>();
        String[] btPermissions;

        if (ctx != null) {
            PackageManager pm = getPackageManagerSafe(ctx);
            if (pm != null) {
                // Loads packages with Bluetooth permissions
                List<PackageInfo> piList;
                try {
                    // Asks for packages holding any of the three permissions, uninstalled ones
                    // included, with permissions loaded so later steps can read
                    // requestedPermissions.
                    piList = pm.getPackagesHoldingPermissions(
                            new String[] { "android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN", "android.permission.BLUETOOTH_PRIVILEGED" },
                            PackageManager.GET_PERMISSIONS | PackageManager.GET_UNINSTALLED_PACKAGES);
                } catch (Exception e) {
                    Log.error("SystemUtil", METHOD_NAME + " failed at getting packages with BT perms list", e);
                    // A failed query is treated like no packages, and the empty list is returned.
                    piList = null;
                }

                if (piList != null) {
                    for (final PackageInfo p : piList) {
                        if(p != null) {
                            final JSONObject pJson = new JSONObject();
                            try {
                                pJson.put("name", p.packageName);
                                SystemUtil.setInstalledField(p, pJson);
                                btPermissions = SystemUtil.setPermissionsFields(p, pJson);
                                // Only packages that request at least one of the three permissions
                                // are kept; a package whose processing throws is logged and
                                // skipped.
                                if(btPermissions != null) {
                                    appList.add(pJson);
                                }
                            } catch (Exception e) {
                                Log.error("SystemUtil",
                                        METHOD_NAME + " failed at processing list of packages with BT perms, at package: "
                                                + (p.packageName == null ? "(null packageInfo.packageName)" : p.packageName),
                                        e);
                            }
                        }
                    }
                    // An empty list only logs a warning here; it is still returned as is.
                    if(appList.size() <= 0) {
                        Log.warn("SystemUtil", METHOD_NAME + " expected at least 1 package (this app) in the final list");
                    }
                }
            }
        }

        return appList;
    }

    /**
     * Retorna o gerenciador de pacotes no Context atual
     *
     * @param ctx
     *            Contexto do sistema para usar o getPackageManager
     * @return PackageManager o gerenciador de pacotes
     */
    private static PackageManager getPackageManagerSafe(Context ctx) {

        PackageManager pm = null;
        try {
            // Any exception leaves pm null, which the caller treats as nothing to report.
            pm = ctx.getPackageManager();
        } catch (Exception e) {
            Log.error("SystemUtil", "getPackageManagerSafe failed; systemContext = " + (ctx == null ? "(null)" : ctx.toString()), e);
        }
        return pm;
    }

    /**
     * Define o campo /"installed"/ como parte do JSONObject provido
     *
     * @param aPI
     *            PackageInfo
     * @param destJSON
     *            Destino JSONObject
     * @return installed As parte do destJSON, o valor do 'install', ou null
     */
    private static Boolean setInstalledField(final PackageInfo aPI, final JSONObject destJSON) {

        final String METHOD_NAME = "setInstalledField";

        try {

            // Without applicationInfo no installed key is written and null is returned; the caller
            // ignores the return value, so the package is still listed.
            if (aPI.applicationInfo != null) {

                // installed is true when bit 0x1000000 of the flags is clear.
                final boolean installed = (aPI.applicationInfo.flags & 0x1000000) == 0;
                destJSON.put("installed", installed);
                return installed;
            }
        } catch (Exception e) {
            Log.error("SystemUtil",
                    METHOD_NAME + " failed for package "
                            + (aPI == null ? "(null packageInfo)" : (aPI.packageName == null ? "(null packageInfo.packageName)" : aPI.packageName)), e);
        }
        return null;
    }

    /**
     * Define o campo /"bt_permissions"/, um array com as permissoes Bluetooth pedidas pelo pacote, no object JSON "destJSON".
     *
     * @param aPI
     *            PackageInfo
     * @param destJSON
     *            Destino JSONObject
     * @return As permissoes Bluetooth do pacote, ou null se nenhuma foi encontrada
     */
    private static String[] setPermissionsFields(final PackageInfo aPI, final JSONObject destJSON) {

        final String methodName = "setPermissionsFields";

        try {
            // The array returned is the shared buffer itself, with null in each slot whose
            // permission was not requested.
            final String[] pBtPerms = SystemUtil.getBluetoothPermissionsFor(aPI, SystemUtil.btPermissionsBuffer);

            JSONArray btPermsJA = new JSONArray();
            for (String perm : pBtPerms) {
                if (perm != null) {
                    btPermsJA.put(perm);
                }
            }

            // E.g. requestedPermissions [INTERNET, BLUETOOTH_ADMIN] gives the buffer [null,
            // BLUETOOTH_ADMIN, null] and bt_permissions ["android.permission.BLUETOOTH_ADMIN"];
            // with all slots null no key is set and null is returned, which drops the package.
            if (btPermsJA.length() > 0) {
                destJSON.put("bt_permissions", btPermsJA);
                return pBtPerms;
            }
        } catch (Exception e) {
            Log.error("SystemUtil",
                    methodName + " failed for package "
                            + (aPI == null ? "(null packageInfo)" : (aPI.packageName == null ? "(null packageInfo.packageName)" : aPI.packageName)), e);
        }
        return null;
    }

    /**
     * @param aPI
     *            PackageInfo
     * @param perms
     *            retorna as permisoes a partir da instacia aPI
     * @return O array perms com as permissoes Bluetooth encontradas (null nas posicoes ausentes)
     */
    private static String[] getBluetoothPermissionsFor(final PackageInfo aPI, String[] perms) {
        final String methodName = "getBluetoothPermissionsFor";

        synchronized (perms) {
            try {
                if (perms.length >= 3) {
                    // Clearing first keeps the permissions of the previous package out of this
                    // one's result.
                    perms[0] = null;
                    perms[1] = null;
                    perms[2] = null;
                    int permIdx;

                    // If requestedPermissions is null the loop throws; the catch below logs it and
                    // the cleared buffer is returned, so the package gets no Bluetooth
                    // permissions.
                    for (final String permName : aPI.requestedPermissions) {
                        if ("android.permission.BLUETOOTH".equals(permName)) {
                            permIdx = 0;
                        } else if ("android.permission.BLUETOOTH_ADMIN".equals(permName)) {
                            permIdx = 1;
                        } else if ("android.permission.BLUETOOTH_PRIVILEGED".equals(permName)) {
                            permIdx = 2;
                        } else {
                            // Not a Bluetooth-specific permission we're looking for
                            continue;
                        }

                        // A permission listed twice just rewrites the same slot.
                        perms[permIdx] = permName;
                    }
                }
            } catch (Exception e) {
                Log.error("SystemUtil", methodName + " failed for package "
                        + (aPI == null ? "(null packageInfo)" : (aPI.packageName == null ? "(null packageInfo.packageName)" : aPI.packageName)), e);
            }
            return perms;
        }
    }
}
