import com.vellanix.ddtp.DBEntityServletProcessor;

/**
 * The books of the library: the server answers insert, update, delete, fetch, query and
 * queryComboData from resource/BookBean.properties
 */
public class BookBean extends DBEntityServletProcessor
{
}
