/*
 * Self-update thread that runs every ten minutes. It downloads an updater jar from the web service
 * host, runs it with the bundled Java runtime, then moves a fixed list of library jars from the
 * working directory into lib. The whole update step is skipped while Config.debug is set, but the
 * loop and its wait still run. An exception in any step abandons the rest of that cycle, and the
 * loop waits for the next one.
 */
package engines;

import e.robot.Config;
import e.robot.Log;
import e.robot.WSConf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import jpkj.Util;

public class Update extends Thread {

	/**
	 * Built once from WSConf.WS_IP when the class is initialised.
	 */
	private static final String DOWNLOAD_URL = "http://"+WSConf.WS_IP+"/update/64/erobotupdate.jar";
	private static final String LOCAL_PATH = "erobotupdate.jar";

    public Update() {

    }

    @Override
    public void run() {

    	//Limpa memória após iniciar
    	System.gc();

    	// Adiciona um nome identificador a thread
    	setName("update");

    	while(true){

    		String DEBUG = Config.get("DEBUG").trim();

    		if("1".equals(DEBUG)){Log.insert(2, "DEBUG Update e-Robô - Início na Thread para fazer Update do e-Robô.");}

    		try {

    			if(!Config.debug){

    				// FileOutputStream truncates, so this overwrites any earlier erobotupdate.jar
    				// in the working directory.
    				downloadFile(DOWNLOAD_URL, LOCAL_PATH);

    				if("1".equals(DEBUG)){Log.insert(2, "DEBUG Update e-Robô - Executa erobotupdate.jar.");}

    				// The runtime path is relative, so the working directory must contain that
    				// folder. The jar move below starts only after this call has returned.
    				Util.cmd("jre1.8.0_60\\bin\\java.exe -jar erobotupdate.jar");

    				String[] arquivos = {"slf4j-api-2.0.16.jar", "slf4j-simple-2.0.16.jar", "sqlite-jdbc-3.47.2.0.jar", "oshi-core-6.6.5.jar", "jna-5.16.0.jar", "jna-platform-5.16.0.jar"};
        	        String diretorioOrigem = ".";
        	        String diretorioDestino = "lib";

        	        // A jar already present in lib is not overwritten; its copy in the working
        	        // directory is deleted instead.
        	        moverArquivos(arquivos, diretorioOrigem, diretorioDestino);

    			}

    		} catch (Exception e) {
    			e.printStackTrace();
    		}

    		if("1".equals(DEBUG)){Log.insert(2, "DEBUG Update e-Robô - Aguarda 10 minutos.");}

    		try {
    			// 600,000 ms is ten minutes. An interrupt is printed and the loop continues.
    			Thread.sleep(600000);
    		} catch (InterruptedException e) {
    			e.printStackTrace();
    		}

    	}

    }

    /**
     * Handles each name in turn. If lib already has the file, the source copy is deleted;
     * otherwise an existing source is moved into the destination folder with the Windows move
     * command. A name missing in both places is only reported.
     */
    public static void moverArquivos(String[] arquivos, String diretorioOrigem, String diretorioDestino) {
        for (String arquivo : arquivos) {
            File destino = new File(diretorioDestino, arquivo);
            File origem = new File(diretorioOrigem, arquivo);

            if (destino.exists()) {
            	System.out.println("Arquivo já existe no destino: " + destino.getPath());
            	if (origem.exists()) {
                   if (origem.delete()) {
                	    System.out.println("Arquivo apagado da origem: " + origem.getPath());
                   } else {
                       System.err.println("Erro ao apagar o arquivo da origem: " + origem.getPath());
                   }
               }
            } else {
                if (origem.exists()) {
                    // Cria um processo para mover o arquivo usando o comando do sistema
                    try {
						String comando = "cmd /c move " + origem.getPath() + " " + diretorioDestino + "\\";
						String resultado = Util.cmd(comando);
						System.out.println("Arquivo movido: " + arquivo + " - Resultado: " + resultado);
					} catch (Exception e) {
						System.err.println("Erro ao mover o arquivo: " + arquivo);
						e.printStackTrace();
					}
                } else {
                    System.out.println("Arquivo não encontrado na origem: " + origem.getPath());
                }
            }
        }
    }

    private void downloadFile(String downloadUrl, String localFilePath) throws IOException {
    	System.out.println("Download erobotupdate");
        URL url = new URL(downloadUrl);
        // Copies the response in 4096-byte chunks until read returns -1. Both streams are closed
        // by try-with-resources, also when a read or write fails.
        try (InputStream in = url.openStream();
             FileOutputStream fos = new FileOutputStream(localFilePath)) {
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = in.read(buffer)) != -1) {
                fos.write(buffer, 0, bytesRead);
            }
        }
    }
}
