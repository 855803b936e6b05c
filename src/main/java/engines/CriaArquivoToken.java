/*
 * Writes the configured token and client code into an INI-style file in the working directory, and
 * keeps any other lines the file already holds. main reads both values from Config, stops early
 * when the token is missing, and passes them to criarOuAtualizarArquivoTxt. That method reads the
 * whole file into memory and notes which of the section header and the two keys are present. It
 * then replaces or appends those lines and rewrites the file in one pass.
 */
package engines;

import e.robot.Config;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CriaArquivoToken {

    /**
     * Takes no String[] argument, so the JVM cannot use it as a launch entry point and callers
     * invoke it directly. Only the token is checked; a null client code still reaches the file as
     * the text "null".
     */
    public static void main() {

    	String secao = "[secao]";
    	String token = Config.get("TOKEN");
    	String codigo_dominio = Config.get("CÓDIGO CLIENTE DOMÍNIO WS");
        String nomeArquivo = "e-robo_dw.ini";

        // Verifica se a string token é nula ou vazia
        if (token == null || token.isEmpty()) {
            System.out.println("A string token é nula ou vazia. O arquivo não será criado.");
            return; // Sai do método se a string for nula ou vazia
        }

        try {
            criarOuAtualizarArquivoTxt(secao, token, codigo_dominio, nomeArquivo);
        } catch (IOException e) {
            System.err.println("Erro ao criar o arquivo: " + e.getMessage());
        }
    }

    public static boolean arquivoExiste(String nomeArquivo) {
        File arquivo = new File(nomeArquivo);
        return arquivo.exists();
    }

    /**
     * Key lines are recognised only in the exact form "key =" after trimming. So "token=123" is
     * not matched, and a second token line is appended instead. Every matching line is replaced,
     * so duplicates all get the new value. When the header is missing it is appended after the
     * existing content, and any appended keys follow it.
     */
    public static void criarOuAtualizarArquivoTxt(String secao, String token, String codigo_dominio, String nomeArquivo) throws IOException {
        List<String> linhas = new ArrayList<>();
        boolean secaoExiste = false;
        boolean tokenExiste = false;
        boolean codigoDominioExiste = false;

        // Verifica se o arquivo já existe e lê suas linhas
        File arquivo = new File(nomeArquivo);
        if (arquivo.exists()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(arquivo))) {
                String linha;
                while ((linha = reader.readLine()) != null) {
                    linhas.add(linha);
                    if (linha.trim().equals(secao)) {
                        secaoExiste = true;
                    } else if (linha.trim().startsWith("token =")) {
                        tokenExiste = true;
                    } else if (linha.trim().startsWith("codigo_dominio =")) {
                        codigoDominioExiste = true;
                    }
                }
            }
        }

        // Se a seção não existir, adiciona ao final
        if (!secaoExiste) {
            linhas.add(secao);
        }

        // Atualiza ou adiciona o token
        if (tokenExiste) {
            for (int i = 0; i < linhas.size(); i++) {
                if (linhas.get(i).trim().startsWith("token =")) {
                    linhas.set(i, "token = " + token);
                }
            }
        } else {
            linhas.add("token = " + token);
        }
        
     // Atualiza ou adiciona o código do domínio
        if (codigoDominioExiste) {
            for (int i = 0; i < linhas.size(); i++) {
                if (linhas.get(i).trim().startsWith("codigo_dominio =")) {
                    linhas.set(i, "codigo_dominio = " + codigo_dominio);
                }
            }
        } else {
            linhas.add("codigo_dominio = " + codigo_dominio);
        }

        // Escreve as linhas de volta no arquivo
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(nomeArquivo))) {
            for (String linha : linhas) {
                writer.write(linha);
                writer.newLine();
            }
        }
    }
}
