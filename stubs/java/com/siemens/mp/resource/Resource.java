/*
 * Stand-in for the Siemens resource API (com.siemens.mp.resource.Resource), which no registry
 * serves. Only the member this program calls: the icon code is handed on to the Siemens Command.
 */
package com.siemens.mp.resource;

public class Resource {

    public static char getCenterKeyIcon(int type) {
        return (char) type;
    }
}
