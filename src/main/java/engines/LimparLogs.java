/*
 * Housekeeping thread for the process's working directory: it deletes old crash and daemon log
 * files and keeps stderr.log and stdout.log under a size limit. run checks that the directory
 * exists and passes it to limparArquivosAntigos. That method handles the old files first, then
 * calls limparArquivosGrandeNovo for each of the two logs. limparArquivosGrandeNovo deletes an
 * oversized log and, when deletion fails, empties it through updateLogFile. Each run does this
 * once; nothing here repeats on its own.
 */
package engines;

import e.robot.Config;
import e.robot.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class LimparLogs extends Thread {

	@Override
    public void run() {
    	
    	// Only the JVM's working directory is searched; files elsewhere are never touched.
    	String diretorio = System.getProperty("user.dir");
    	
        try {
            // Verifica se o diretório existe e é válido
            File dir = new File(diretorio);
            if (!dir.exists() || !dir.isDirectory()) {
                throw new IOException("Diretório inválido: " + diretorio);
            }

            limparArquivosAntigos(diretorio);
        } catch (IOException e) {
            System.err.println("Erro ao limpar arquivos antigos no diretório: " + diretorio);
            e.printStackTrace();
        } catch (Exception e) {
            System.err.println("Erro inesperado: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public static void limparArquivosAntigos(String diretorio) {

    	System.gc();

    	String DEBUG = Config.contains("DEBUG") ? Config.get("DEBUG").trim() : "0";

        if("1".equals(DEBUG)){Log.insert(2, "DEBUG Limpar Arquivos Antigos - Início na Thread para Limpar Arquivos Antigos (7 Dias).");}

    	// Inicializar o diretório e listar arquivos
        File diretorioArquivos = new File(diretorio);
        // Only direct children are listed; subdirectories are not searched.
        File[] arquivos = diretorioArquivos.listFiles();

        // Filtrar arquivos para commons-daemon.*.log e outros padrões, com mais de 7 dias
        List<File> commonsDaemonFiles = Arrays.stream(arquivos)
                .filter(file -> file.getName().startsWith("commons-daemon.") || 
                                file.getName().startsWith("reply_pid") || 
                                file.getName().startsWith("hs_err_"))
                .filter(file -> file.lastModified() < System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7))
                .collect(Collectors.toList());

        for (File file : commonsDaemonFiles) {
            // The boolean from delete is ignored, so a file that cannot be removed is left in
            // place without any message.
            file.delete();
        }

        //exclui os arquivos que excederem o limite; se não for possível excluir, limpa o conteúdo

        limparArquivosGrandeNovo(diretorio, "stderr.log", 100); // Máximo de 100MB
        limparArquivosGrandeNovo(diretorio, "stdout.log", 100); // Máximo de 100MB
    }
    
    /**
     * Deletes the file when it exceeds the limit, without permission checks or a truncating
     * fallback. A missing file has length 0, so it never exceeds the limit.
     */
    public static void limparArquivosGrandes(String diretorio, String nomeArquivo, int tamanhoLimiteMB) {
       
        File arquivo = new File(diretorio, nomeArquivo);
        long tamanhoBytes = arquivo.length();
        // Integer division by 1,048,576 rounds down, so a 100.9 MB file counts as 100 and is kept.
        // A limit of 100 is exceeded only at 101 MB or more.
        long tamanhoMB = tamanhoBytes / (1024 * 1024);

        if (tamanhoMB > tamanhoLimiteMB) {
            arquivo.delete();
        	Log.insert(2,"Arquivo "+ nomeArquivo + " excluído devido ao tamanho exceder "+ tamanhoLimiteMB + "MB.");
        }
    }
    
    public static void limparArquivosGrandeNovo(String diretorio, String nomeArquivo, int tamanhoLimiteMB) {

    	String DEBUG = Config.get("DEBUG").trim();
        
        // Define o objeto File para o arquivo
        File arquivo = new File(diretorio, nomeArquivo);
        // The same location as a backslash-joined string, used only when handing the file to
        // updateLogFile.
        String caminho = diretorio + "\\" + nomeArquivo;
        
        if("1".equals(DEBUG)){Log.insert(2, "DEBUG Limpar Arquivos "+diretorio + "\\" + nomeArquivo+" - Início na Thread para Limpar Arquivos Grandes ");}

        // Verifica se o arquivo existe
        if (!arquivo.exists()) {
        	if("1".equals(DEBUG)){Log.insert(2, "DEBUG Limpar Arquivos - Arquivo " + nomeArquivo + " não encontrado no diretório " + diretorio + ".");}
            return; // Sai do método se o arquivo não existir
        }
        
        // Verifica se o arquivo tem permissão de escrita
        if (!arquivo.canWrite()) {
        	if("1".equals(DEBUG)){Log.insert(2, "DEBUG Limpar Arquivos - Sem permissão para excluir o arquivo " + nomeArquivo + ".");}
            return; // Sai do método se não houver permissão de escrita
        }
        
        // Obtém o tamanho do arquivo em MB
        long tamanhoBytes = arquivo.length();
        // Same rounding as the older variant: exceeding a 100 MB limit means at least 101 MB.
        long tamanhoMB = tamanhoBytes / (1024 * 1024);
        
        // Verifica se o tamanho do arquivo excede o limite
        if (tamanhoMB > tamanhoLimiteMB) {
            // Tenta deletar o arquivo
            if (arquivo.delete()) {
            	if("1".equals(DEBUG)){Log.insert(2, "DEBUG Limpar Arquivos - Arquivo " + nomeArquivo + " excluído porque excedeu " + tamanhoLimiteMB + "MB.");}
            } else {
            	// When delete returns false, the file is truncated instead, so it drops to zero
            	// length while staying in place.
            	try {
					updateLogFile(caminho);
				} catch (Exception e) {
					if("1".equals(DEBUG)){Log.insert(2, "DEBUG Limpar Arquivos - Erro ao atualizar o arquivo stderr.log: " + e.getMessage());}
					e.printStackTrace();
				}

            	if("1".equals(DEBUG)){Log.insert(2, "DEBUG Limpar Arquivos - Falha ao excluir o arquivo " + nomeArquivo + ".");}
                
            }
        } else {
        	if("1".equals(DEBUG)){Log.insert(2, "DEBUG Limpar Arquivos - Arquivo " + nomeArquivo + " está dentro do limite (" + tamanhoMB + "MB).");}
        }
    }
    
    /**
     * Empties the file: FileWriter without append truncates it to zero length on open, and writing
     * "" adds nothing. The repeated existence and write checks mean a direct call on a missing or
     * read-only file only prints a message.
     */
    public static void updateLogFile(String filePath) {
        File file = new File(filePath);
        Log.insert(2, "DEBUG Limpar Arquivos - Altera conteúdo do arquivo " + filePath + ".");

        // Verifica se o arquivo existe
        if (!file.exists()) {
            System.err.println("O arquivo " + filePath + " não foi encontrado.");
            return; // Sai do método se o arquivo não for encontrado
        }

        // Verifica se o arquivo possui permissão de escrita
        if (!file.canWrite()) {
            System.err.println("O arquivo " + filePath + " não possui permissão de escrita.");
            return; // Sai do método se não houver permissão de escrita
        }

        try (FileWriter writer = new FileWriter(file)) {
            // Limpa o conteúdo anterior do arquivo
            writer.write("");
            System.out.println("O arquivo " + filePath + " foi atualizado com sucesso.");
        } catch (IOException e) {
            System.err.println("Erro ao atualizar o arquivo: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
