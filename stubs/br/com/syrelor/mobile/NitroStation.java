// Stand-in for the download core's binding (br.com.syrelor.mobile): the app's companion-app callback.
package br.com.syrelor.mobile;

public interface NitroStation {
    boolean abrir();

    boolean instalado();
}
