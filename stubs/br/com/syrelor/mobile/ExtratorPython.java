// Stand-in for the download core's binding (br.com.syrelor.mobile): the app's Python extractor callback.
package br.com.syrelor.mobile;

public interface ExtratorPython {
    String extrair(String zip, String link, String opcoes) throws Exception;
}
