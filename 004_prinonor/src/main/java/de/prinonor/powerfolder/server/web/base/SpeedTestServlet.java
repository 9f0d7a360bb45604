/*
 * Serves a network speed test. The "action" parameter or a multipart body chooses between two
 * paths: streaming a requested number of bytes to the client, or accepting uploaded files that are
 * written to disk and then deleted. Any other request gets the local node's id as plain text. GET
 * requests are handled exactly like POST.
 */
package de.prinonor.powerfolder.server.web.base;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.util.Format;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class SpeedTestServlet extends BaseServlet {

    public SpeedTestServlet(Controller controller) {
        super(controller);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        doPost(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
    {
        String action = request.getParameter("action");
        // Download is checked first, so action=download wins even when the request body is
        // multipart.
        if ("download".equalsIgnoreCase(action)) {
            handleDownload(request, response);
            return;
        }
        // A multipart body counts as an upload even when the action parameter is missing.
        boolean isUpload = "upload".equalsIgnoreCase(action) || ServletFileUpload.isMultipartContent(request);
        if (isUpload) {
            handleUpload(request, response);
            return;
        }
        response.setContentType("text/plain");
        response.setCharacterEncoding("UTF-8");
        response.getWriter().write(getController().getMySelf().getId());
        response.getWriter().write("\n");
    }

    private void handleUpload(HttpServletRequest request, HttpServletResponse response) throws IOException {
        DiskFileItemFactory factory = new DiskFileItemFactory();
        ServletFileUpload upload = new ServletFileUpload(factory);
        try {

            // Parse the request
            List/* FileItem */ items = upload.parseRequest(request);

            // Process the uploaded items
            Iterator iter = items.iterator();
            while (iter.hasNext()) {
                FileItem item = (FileItem) iter.next();
                // Skips form fields, parts without a file name and empty parts, so only actual
                // file content is written out.
                if (item.isFormField()) continue;
                if (StringUtils.isBlank(item.getName())) continue;
                if (item.getSize() <= 0) continue;

                // Each file goes to its own temporary file so that its size can be logged, and
                // that file is deleted right after logging.
                Path tempFile = Files.createTempFile("upload", ".temp");
                item.write(tempFile.toFile());
                log().fine("Received test upload ("
                        + Format.formatBytesShort(Files.size(tempFile)) + ") from " + request.getRemoteAddr());

                Files.delete(tempFile);
            }
        } catch (Exception e) {
            logFine("Problem uploading data fro speed test from: " + request.getRemoteAddr() + ". " + e);
            // A parse or write failure answers 400 with the exception message instead of an empty
            // success response.
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
        }
    }

    private void handleDownload(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Defaults to 1 MiB. A missing or non-numeric size parameter makes Long.valueOf throw and
        // the default is kept, so size=500 sends 500 bytes and no size sends 1048576 bytes.
        long size = 1024L * 1024L;

        try {
            size = Long.valueOf(request.getParameter("size"));
        } catch (Exception e) {
            // ok
        }
        logFine("Test download started to " + request.getRemoteAddr() + ". size: " + Format.formatBytesShort(size));
        
        response.setHeader("Content-Disposition", "attachment;filename=\"test.txt\"");
        OutputStream out = new BufferedOutputStream(response.getOutputStream());
        // Writes one byte at a time through the buffer; a size of zero or less sends an empty
        // body.
        for (long i = 0; i < size; i++) {
            out.write(255);
        }
        out.flush();
        out.close();
    }
}
