// Stand-in for the download core's binding (br.com.syrelor.mobile): where the app places and opens files.
package br.com.syrelor.mobile;

public interface PastaExterna {
    long abrir(String caminho) throws Exception;

    String gravar(String origem, String dirFinal) throws Exception;

    String nome();
}
