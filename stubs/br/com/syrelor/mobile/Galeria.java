// Stand-in for the download core's binding (br.com.syrelor.mobile): the app's gallery callback.
package br.com.syrelor.mobile;

public interface Galeria {
    void avisar(String caminho);
}
