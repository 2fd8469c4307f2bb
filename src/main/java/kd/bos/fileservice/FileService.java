package kd.bos.fileservice;

/**
 * A client of the file server.
 */
public interface FileService {
}
